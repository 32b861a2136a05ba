package ru.allaro.rlrpg.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.allaro.rlrpg.app.R;

/**
 * Layout split in two by a divider: a click on the divider folds the part next to it away or
 * shows it again. The divider is the child holding the view with id closeButton (or the first
 * child when there is none), and the folding part is the child after it (before it when the
 * divider comes last). Vertical unless the layout names an orientation.
 */
public class SplitView extends LinearLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private DividerMoveHandler dividerMoveHandler;
    private View divider;
    private View panel;
    /**
     * Size the folding part had when it was last folded, so showing it again reports it.
     */
    private int lastPanelSize;

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "orientation") == null) {
            setOrientation(VERTICAL);
        }
    }

    public interface DividerMoveHandler {
        /**
         * position is the size in pixels of the folding part along the split: 0 when it has been
         * folded away, more than 0 when it is shown.
         */
        void onDividerMove(int position);
    }

    public void setOnDividerClickListener(DividerMoveHandler handler) {
        this.dividerMoveHandler = handler;
        findParts();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findParts();
    }

    private void findParts() {
        if (getChildCount() == 0) {
            return;
        }
        View dividerChild = null;
        View handle = findViewById(R.id.closeButton);
        if (handle != null) {
            // Walks up to the direct child that holds the handle.
            View current = handle;
            while (current.getParent() instanceof View && current.getParent() != this) {
                current = (View) current.getParent();
            }
            if (current.getParent() == this) {
                dividerChild = current;
            }
        }
        if (dividerChild == null) {
            dividerChild = getChildAt(0);
            handle = dividerChild;
        }
        int index = indexOfChild(dividerChild);
        if (index + 1 < getChildCount()) {
            panel = getChildAt(index + 1);
        } else if (index > 0) {
            panel = getChildAt(index - 1);
        } else {
            panel = null;
        }
        divider = handle;
        divider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });
    }

    private void togglePanel() {
        if (panel == null) {
            return;
        }
        int position;
        if (panel.getVisibility() == View.VISIBLE) {
            lastPanelSize = panelSize();
            panel.setVisibility(View.GONE);
            position = 0;
        } else {
            panel.setVisibility(View.VISIBLE);
            position = lastPanelSize > 0 ? lastPanelSize : measurePanel();
        }
        if (dividerMoveHandler != null) {
            dividerMoveHandler.onDividerMove(position);
        }
    }

    private int panelSize() {
        return getOrientation() == VERTICAL ? panel.getHeight() : panel.getWidth();
    }

    /**
     * Size the folding part asks for when it has not been laid out yet; at least 1, since 0
     * means folded.
     */
    private int measurePanel() {
        int size;
        if (getOrientation() == VERTICAL) {
            panel.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            size = panel.getMeasuredHeight();
        } else {
            panel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(Math.max(getHeight(), 0), MeasureSpec.EXACTLY));
            size = panel.getMeasuredWidth();
        }
        return Math.max(size, 1);
    }
}
