/*
 * Alert dialog that shows a titled text field and reads its contents as an integer.
 */
package ru.allaro.rlrpg.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import ru.allaro.rlrpg.app.R;

public class InputDialog extends AlertDialog {

    private EditText valueView;
    private String title;

    public InputDialog(Activity context, String title) {
        super(context);
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.value_input);

        TextView valueTitle = findViewById(R.id.valueTitle);
        valueTitle.setText(title);

        // valueView is assigned only here, so getIntValue works only after the dialog has been
        // created, for example by show().
        valueView = findViewById(R.id.valueView);

    }

    public Integer getIntValue() {
        try {
            return Integer.parseInt(valueView.getText().toString());
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

}
