/*
 * Builds and shows a dialog at the bottom of the screen: a vertical list of caller-supplied
 * buttons, with an optional cancel text below it. Callers chain addBtn, hasCancelBtn and
 * setCancelClickListener to set the state, then call show. show inflates a fresh view on every
 * call, binds chooseList to a BottomChooseAdapter, and keeps the dialog returned by
 * AlertDialogHelper so that the row and cancel handlers can dismiss it later.
 */
package cn.com.zenvifen.nsh.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.adapter.BottomChooseAdapter;
import cn.com.zenvifen.nsh.adapter.ItemClickListener;
import cn.com.zenvifen.nsh.model.BottomChooseModel;
import cn.com.zenvifen.nsh.ui.GridItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 以RecyclerView的形式，显示在底部
 **/
public class BottomChooseDialogHelper {

    private Activity activity;
    private AlertDialog alertDialog;

    private ViewHolder viewHolder;
    private List<BottomChooseModel> chooseList;
    private BottomChooseAdapter adapter;

    private boolean hasCancel;

    private View.OnClickListener mCancelClickListener;
    public BottomChooseDialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * 添加想要显示的按钮
     * @param btnText  显示文本
     * @param listener  按钮点击事件
     * @return
     */
    public BottomChooseDialogHelper addBtn(String btnText, DialogInterface.OnClickListener listener) {
        // The list is created lazily, so it stays null until the first addBtn call.
        if (chooseList == null) {
            chooseList = new ArrayList<>();
        }
        BottomChooseModel model = new BottomChooseModel(btnText, listener);
        chooseList.add(model);
        return this;
    }

    /**
     * 显示“取消”按钮
     * @param has 是否显示
     * @return
     */
    public BottomChooseDialogHelper hasCancelBtn(boolean has) {
        // This flag is only read inside show, so it must be set before show is called to have any
        // effect.
        hasCancel = has;
        return this;
    }

    public BottomChooseDialogHelper setCancelClickListener(View.OnClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    /**
     * 显示对话框
     */
    public void show() {
        // Reusing the helper closes any dialog it still has open before building a new one, so one
        // helper never leaves two of its dialogs showing.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        View root = activity.getLayoutInflater().inflate(R.layout.dialog_bottom_choose, null);
        viewHolder = new ViewHolder(root);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        viewHolder.rvBottomChoose.setLayoutManager(linearLayoutManager);

        GridItemDecoration itemDecoration = new GridItemDecoration.Builder(activity)
                .verSize(0)
                .horSize(1)
                .color(R.color.color_dialog_btn_divider)
                .build();
        viewHolder.rvBottomChoose.addItemDecoration(itemDecoration);

        adapter = new BottomChooseAdapter(activity, chooseList);
        // A row click calls that row's listener first and dismisses afterwards, so the listener
        // still sees the dialog open. It always passes BUTTON_POSITIVE, whichever row was tapped.
        // A row without a listener just closes the dialog.
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                BottomChooseModel model = chooseList.get(position);
                if (model != null && model.onClickListener != null) {
                    model.onClickListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
                }
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });
        viewHolder.rvBottomChoose.setAdapter(adapter);

        if (hasCancel) {
            viewHolder.tvCancel.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvCancel.setVisibility(View.GONE);
        }
        // The listener is attached even when the text is hidden. The order here is the reverse of
        // the rows: the dialog is dismissed first, then the caller's cancel callback runs.
        viewHolder.tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                if (mCancelClickListener != null) {
                    mCancelClickListener.onClick(v);
                }
            }
        });
        // alertDialog is only assigned here, after the click handlers are built. The handlers read
        // the field when clicked, so they act on this dialog.
        alertDialog = AlertDialogHelper.BottomDialogShow(activity, root, true);
    }

    /**
     * 缓存view，防止不停调用findById
     */
    class ViewHolder {
        RecyclerView rvBottomChoose;
        TextView tvCancel;

        ViewHolder(View root) {
            rvBottomChoose = root.findViewById(R.id.rv_bottom_choose);
            tvCancel = root.findViewById(R.id.tv_cancel);
        }
    }
}
