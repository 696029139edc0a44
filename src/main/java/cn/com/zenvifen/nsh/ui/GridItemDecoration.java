/*
 * Reserves a gap to the right (verSize) and below (horSize) every item in getItemOffsets, and
 * onDraw fills those gaps with one color, giving list or grid dividers. Settings come from the
 * Builder: negative sizes are clamped to 0, and the default color is transparent, so nothing
 * visible is drawn unless color() is called. onDraw paints beneath the items, so only the reserved
 * gaps show the lines.
 */
package cn.com.zenvifen.nsh.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表/网格分割线：每个条目下方画一条横线(horSize)，右侧画一条竖线(verSize)，0 表示不画
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int verSize;
    private final int horSize;
    private final Paint paint;

    private GridItemDecoration(Builder builder) {
        this.verSize = Math.max(0, builder.verSize);
        this.horSize = Math.max(0, builder.horSize);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(builder.color);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Every item gets the same offsets, including the last row and column, so they also get a
        // trailing line.
        outRect.set(0, 0, verSize, horSize);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Margins are added so the lines sit outside the item's margins, right against the
            // reserved gap.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getLeft() - params.leftMargin;
            int top = child.getTop() - params.topMargin;
            int right = child.getRight() + params.rightMargin;
            int bottom = child.getBottom() + params.bottomMargin;

            if (horSize > 0) {
                // 下方横线，延伸到右侧竖线的宽度，避免交叉处留空
                c.drawRect(left, bottom, right + verSize, bottom + horSize, paint);
            }
            if (verSize > 0) {
                // The vertical line covers only the item's own height; the corner below it is
                // filled by the horizontal line.
                c.drawRect(right, top, right + verSize, bottom, paint);
            }
        }
    }

    public static class Builder {
        private final Context context;
        private int verSize = 0;
        private int horSize = 0;
        private int color = Color.TRANSPARENT;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 竖线宽度(px)
         */
        public Builder verSize(int px) {
            this.verSize = px;
            return this;
        }

        /**
         * 横线高度(px)
         */
        public Builder horSize(int px) {
            this.horSize = px;
            return this;
        }

        public Builder color(@ColorRes int colorRes) {
            // The argument is a color resource id, not a color int; it is resolved once here with
            // the Builder's context.
            this.color = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public GridItemDecoration build() {
            return new GridItemDecoration(this);
        }
    }
}
