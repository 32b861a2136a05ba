// Stand-in for rarepebble's ColorPreference: a colour preference whose dialog takes a #AARRGGBB code, with a preview.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ColorPreference extends DialogPreference {
    // No initializers: the super constructor sets defaultColor (through onGetDefaultValue) first.
    private Integer defaultColor;
    private EditText codeField;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    /** The stored colour, or android:defaultValue (else black) while none is stored. */
    public int getColor() {
        return getPersistedInt(defaultColor != null ? defaultColor : Color.BLACK);
    }

    /** android:defaultValue may be a colour ("#AARRGGBB" or "#RRGGBB" text, or a colour resource). */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        TypedValue value = a.peekValue(index);
        if (value != null && value.type == TypedValue.TYPE_STRING) {
            defaultColor = Color.parseColor(value.string.toString());
        } else {
            defaultColor = a.getInt(index, Color.BLACK);
        }
        return defaultColor;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (!restorePersistedValue && defaultValue instanceof Integer) {
            persistInt((Integer) defaultValue);
        }
    }

    @Override
    protected View onCreateDialogView() {
        Context context = getContext();
        final View preview = new View(context);
        preview.setBackgroundColor(getColor());
        codeField = new EditText(context);
        codeField.setSingleLine(true);
        codeField.setText(String.format("#%08X", getColor()));
        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Integer color = parse(s.toString());
                if (color != null) {
                    preview.setBackgroundColor(color);
                }
            }
        });
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(size / 2, size / 2, size / 2, 0);
        layout.addView(preview, new LinearLayout.LayoutParams(size, size));
        layout.addView(codeField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return layout;
    }

    /**
     * On OK with a valid code the colour is stored before the change listener runs, so a listener
     * that reads getColor() sees the new colour; a listener that refuses it puts the old one back.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        Integer color = positiveResult ? parse(codeField.getText().toString()) : null;
        codeField = null;
        if (color == null) {
            return;
        }
        int old = getColor();
        persistInt(color);
        if (!callChangeListener(color)) {
            persistInt(old);
        }
    }

    private static Integer parse(String code) {
        if (code.trim().isEmpty()) {
            return null;
        }
        try {
            return Color.parseColor(code.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
