package ru.allaro.rlrpg.app;

import android.os.Bundle;

/**
 * Placeholder screen for the account; its content is added later.
 */
public class AccountActivity extends BaseNetworkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }
}
