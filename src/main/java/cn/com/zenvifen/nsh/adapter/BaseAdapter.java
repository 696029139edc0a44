/*
 * Base RecyclerView adapter for one item layout. onCreateViewHolder inflates layoutId and attaches
 * a whole-row click listener, and onBindViewHolder passes each element of the data list to the
 * subclass's convert. BaseViewHolder caches child views by id so repeated binds skip findViewById.
 * Child-view clicks go through the inner OnItemChildClickListener, which has to be attached to
 * child views (for example with BaseViewHolder.setOnClickListener) and finds the row position by
 * walking up the view tree when clicked. Both listener fields are read at click time, so setting
 * them after the adapter is attached still takes effect.
 */
package cn.com.zenvifen.nsh.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 单一布局的 RecyclerView 适配器基类，子类在 convert 中绑定数据
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseAdapter.BaseViewHolder> {

    private final int layoutId;
    /**
     * Held as given, not copied; getItemCount reports 0 when it is null.
     */
    private List<T> data;

    private OnRecyclerViewItemChildClickListener onItemChildClickListener;
    private OnRecyclerViewItemClickListener onItemClickListener;

    public BaseAdapter(int layoutId, List<T> data) {
        this.layoutId = layoutId;
        this.data = data;
    }

    protected abstract void convert(BaseViewHolder holder, T item, int position);

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // still passed so the layout's XML layout params are resolved against it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        final BaseViewHolder holder = new BaseViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured here, because the holder
                // is recycled for other rows; it is NO_POSITION while the item is being removed or
                // a layout is pending.
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        convert(holder, data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public void setOnRecyclerViewItemChildClickListener(OnRecyclerViewItemChildClickListener listener) {
        this.onItemChildClickListener = listener;
    }

    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * 条目中子控件的点击，上报所在行的位置
     */
    public class OnItemChildClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (onItemChildClickListener == null) {
                return;
            }
            // Because the position is worked out from the clicked view, one listener instance can
            // be shared by every row.
            int position = findPosition(v);
            if (position != RecyclerView.NO_POSITION) {
                onItemChildClickListener.onItemChildClick(BaseAdapter.this, v, position);
            }
        }

        /**
         * 向上找到使用本适配器的 RecyclerView，再取条目位置
         */
        private int findPosition(View v) {
            View child = v;
            ViewParent parent = v.getParent();
            while (parent instanceof View) {
                // Comparing the adapter stops at this adapter's own RecyclerView, so a
                // RecyclerView nested inside a row or one enclosing this list is skipped.
                if (parent instanceof RecyclerView && ((RecyclerView) parent).getAdapter() == BaseAdapter.this) {
                    // At this point child is the direct child of the RecyclerView, that is, the
                    // row's item view.
                    RecyclerView.ViewHolder holder = ((RecyclerView) parent).getChildViewHolder(child);
                    return holder == null ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
                }
                child = (View) parent;
                parent = parent.getParent();
            }
            // Reached when the view is not, or no longer, inside a RecyclerView that uses this
            // adapter.
            return RecyclerView.NO_POSITION;
        }
    }

    public interface OnRecyclerViewItemChildClickListener {
        void onItemChildClick(BaseAdapter adapter, View view, int position);
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * A missing id stores null, so that id is searched again on every later call.
         */
        private final SparseArray<View> views = new SparseArray<>();

        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public View getView(int viewId) {
            View view = views.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                views.put(viewId, view);
            }
            return view;
        }

        public BaseViewHolder setText(int viewId, CharSequence text) {
            // The cast throws ClassCastException if the id belongs to a view that is not a
            // TextView; an id that is not found is skipped.
            TextView textView = (TextView) getView(viewId);
            if (textView != null) {
                textView.setText(text);
            }
            return this;
        }

        public BaseViewHolder setVisible(int viewId, boolean visible) {
            View view = getView(viewId);
            if (view != null) {
                // GONE rather than INVISIBLE, so a hidden view also gives up its space.
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            return this;
        }

        public BaseViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
            View view = getView(viewId);
            if (view != null) {
                view.setOnClickListener(listener);
            }
            return this;
        }
    }
}
