/*
 * Adds even gaps between cells of a RecyclerView laid out by a GridLayoutManager. Each item's
 * column comes from its adapter position modulo the span count, and the horizontal insets split
 * the column gap so every cell gives up the same width. A top inset separates every row after the
 * first.
 */
package cn.com.zenvifen.nsh.adapter.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int mSpanCount;
    private int mRowSpacing;        //行间距
    private int mColumnSpacing;  //列间距

    /**
     * 构造函数
     * @param spanCount         一排几个数
     * @param rowSpace       纵向间距
     * @param columnSpace  横向间距
     */
    public SpacesItemDecoration(int spanCount, int rowSpace, int columnSpace) {
        this.mSpanCount = spanCount;
        this.mRowSpacing = rowSpace;
        this.mColumnSpacing = columnSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Other layout managers receive no offsets at all.
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            // 当前所在列
            int itemPosition = parent.getChildAdapterPosition(view);
            // Assumes every item occupies exactly one span; for example, position 7 with 3 spans
            // lands in column 1.
            int currentCol = itemPosition % mSpanCount;

            if (mColumnSpacing == 0) {
                outRect.left = mColumnSpacing;
                outRect.right = mColumnSpacing;
            } else {
                logicColumnSpace(outRect, currentCol);
            }

            // First-row items get no top inset, so row spacing appears only between rows.
            if (itemPosition >= mSpanCount) {
                outRect.top = mRowSpacing;
            }
        }
    }

    /**
     * 根据列数 计算space
     * @param outRect   => Space
     * @param currentCol    current col
     */
    private void logicColumnSpace(Rect outRect, int currentCol) {

        // Example with 3 spans and spacing 12: total is 24 and each cell gives up 8, so columns 0,
        // 1 and 2 get left/right of 0/8, 4/4 and 8/0, and each neighbouring pair adds up to 12.
        int totalSpace = mColumnSpacing * (mSpanCount - 1);
        int eachSpace = totalSpace / mSpanCount;

        outRect.left = mColumnSpacing * currentCol / mSpanCount;
        outRect.right = eachSpace - outRect.left;
    }


}
