/*
 * Shows a list of BottomChooseModel texts as RecyclerView rows and reports which row was tapped.
 * Each row's holder remembers the position it was last bound to, and its click handler passes that
 * number to the listener given through setItemClickListener.
 */
package cn.com.zenvifen.nsh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.model.BottomChooseModel;

import java.util.List;

public class BottomChooseAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<BottomChooseModel> list;
    /**
     * Optional; while it is null, taps on rows are ignored.
     */
    private ItemClickListener itemClickListener;

    public BottomChooseAdapter(Context context, List<BottomChooseModel> list) {
        this.mContext = context;
        this.list = list;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener =  listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_bottom_choose, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            BottomChooseModel model = list.get(position);
            // Stored so that the click handler set up in the holder's constructor reports the row
            // this holder now shows, since holders are reused for other positions.
            viewHolder.position = position;
            viewHolder.tvChoose.setText(model.text);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows, so the adapter can be built before its data
        // exists.
        return (list != null && list.size() > 0) ? list.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvChoose;
        int position;
        ViewHolder(View itemView) {
            super(itemView);
            tvChoose = itemView.findViewById(R.id.tv_choose);
            // The listener is read at click time, so one set after the rows were created still
            // receives taps.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onClick(position);
                    }
                }
            });
        }
    }
}
