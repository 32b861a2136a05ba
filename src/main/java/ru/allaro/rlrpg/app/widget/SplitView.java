package ru.allaro.rlrpg.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.allaro.rlrpg.app.R;

/**
 * Vertical layout split in two by a divider, the child with id closeButton: a click on the divider
 * folds the child after it away or shows it again.
 */
public class SplitView extends LinearLayout {

    private DividerMoveHandler dividerMoveHandler;
    private View panel;

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public interface DividerMoveHandler {
        /**
         * position is 0 when the folding part has been folded away, and its layout height in
         * pixels (more than 0) when it is shown again.
         */
        void onDividerMove(int position);
    }

    public void setOnDividerClickListener(DividerMoveHandler handler) {
        this.dividerMoveHandler = handler;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View divider = findViewById(R.id.closeButton);
        panel = getChildAt(indexOfChild(divider) + 1);
        divider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });
    }

    private void togglePanel() {
        int position;
        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
            position = 0;
        } else {
            panel.setVisibility(View.VISIBLE);
            position = panel.getLayoutParams().height;
        }
        dividerMoveHandler.onDividerMove(position);
    }
}
