/*
 * Callback contract for handing a selected context menu item to a handler.
 */
package ru.allaro.rlrpg.app.adapter;

import android.view.MenuItem;

public interface ContextItemSelectedListener {

    public boolean onContextItemSelected(MenuItem item);
}
