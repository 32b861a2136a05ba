/*
 * Hands the list adapter of each level widget a TaskRemoteViewFactory built from the application
 * context.
 */
package ru.allaro.rlrpg.app.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * The service that provides the adapter for the widget's task list.
 */
public class QuickWidgetService extends RemoteViewsService {

    /**
     * Returns the factory that provides the views of the task list.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent keeps the widget id set by updateAppWidget, so each widget gets its own
        // factory.
        return new TaskRemoteViewFactory(this.getApplicationContext(),
                intent);
    }
}
