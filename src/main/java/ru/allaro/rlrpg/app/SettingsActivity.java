package ru.allaro.rlrpg.app;

import android.os.Bundle;

/**
 * Placeholder screen; its content is added later.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
