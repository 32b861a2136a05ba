/*
 * Touch helper callback for reordering items by vertical drag, with subclasses supplying the move
 * and swipe handling.
 */
package ru.allaro.rlrpg.app.util;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public abstract class SortCallback extends ItemTouchHelper.Callback {
    public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);
    public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press drag off, dragging starts only when code calls startDrag on the touch
        // helper.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Zero swipe flags allow no swipe direction.
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }
}
