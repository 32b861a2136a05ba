/*
 * Dialog-backed preference whose two overrides only call the DialogPreference versions, so binding
 * and closing behave exactly as in the base class.
 */
package ru.allaro.rlrpg.app.util;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class ThemePreference extends DialogPreference {
    public ThemePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {

        super.onBindView(view);

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }

}
