/*
 * Callbacks an adapter implements to move or remove items by position.
 */
package ru.allaro.rlrpg.app.util;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
