package ru.allaro.rlrpg.app.util;

import android.support.v7.widget.RecyclerView;

/**
 * Lets a view holder start a drag manually, for example from a handle.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
