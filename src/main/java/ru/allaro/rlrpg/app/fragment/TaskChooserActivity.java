package ru.allaro.rlrpg.app.fragment;

import android.os.Bundle;

import ru.allaro.rlrpg.app.BaseActivity;

/**
 * Placeholder screen for choosing the widget's tasks; its content is added later.
 */
public class TaskChooserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
