/*
 * When a child asks for a context menu, its adapter position and item id are captured in a
 * RecyclerContextMenuInfo, the normal context menu request then proceeds, and Android reads that
 * info back through getContextMenuInfo.
 */
package ru.allaro.rlrpg.app.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 *
 * RecyclerView that supplies the adapter position and item id of the
 * long-pressed child as its context menu info.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    /**
     * Replaced on each accepted request and null until the first one.
     */
    private RecyclerContextMenuInfo mContextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View view) {
        final int position = getChildAdapterPosition(view);
        // A child with no current adapter position gives -1, and then no menu is shown.
        if(position >= 0) {
            // The id is -1 unless the adapter overrides getItemId.
            long id = getAdapter().getItemId(position);
            mContextMenuInfo = new RecyclerContextMenuInfo(position, id);
            return super.showContextMenuForChild(view);
        }
        return false;
    }

    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {

        public RecyclerContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }

        final public int position;
        final public long id;
    }

}
