/*
 * Shows the embroidery patterns passed in at creation as a two-column grid, and when an item is
 * tapped it opens the sewing control screen for that pattern's file. newInstance stores a copy of
 * the list in the argument Bundle. Each time onCreateView runs, it rebuilds mList from those
 * arguments and binds it to the adapter. On a tap, the listener builds the file path from the
 * item's folder and file names under EmbroiderFileManager's root, checks that the file exists, and
 * passes a content URI string to SewControlActivity.
 */
package cn.com.zenvifen.nsh.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.activity.SewControlActivity;
import cn.com.zenvifen.nsh.adapter.BaseAdapter;
import cn.com.zenvifen.nsh.adapter.PatternGalleryAdapter;
import cn.com.zenvifen.nsh.adapter.decoration.SpacesItemDecoration;
import cn.com.zenvifen.nsh.data.EmbroiderData;
import cn.com.zenvifen.nsh.manager.EmbroiderFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmbroiderFragment extends Fragment {
    private RecyclerView mRecyclerView;

    private List<EmbroiderData> mList = new ArrayList<>();
    private PatternGalleryAdapter mAdapter;

    /**
     * The list is copied into a new ArrayList because putParcelableArrayList takes an ArrayList.
     * Keeping it in the arguments Bundle, rather than a field, means it survives fragment
     * recreation.
     */
    public static EmbroiderFragment newInstance(List<EmbroiderData> list) {
        EmbroiderFragment fragment = new EmbroiderFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list", new ArrayList<>(list));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_embroider, container, false);

        mRecyclerView = root.findViewById(R.id.fragment_embroider__recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(2, 18, 18));
        // mList is a field that outlives the view, so clearing it first stops items from doubling
        // when the view is created again for the same fragment instance.
        mList.clear();
        // This reads the "list" key written by newInstance. A fragment built without newInstance
        // has no arguments, so getArguments() returns null here.
        ArrayList<EmbroiderData> list = getArguments().getParcelableArrayList("list");
        mList.addAll(list);
        mAdapter = new PatternGalleryAdapter(mList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnRecyclerViewItemClickListener(mAdapterClickListener);
        return root;
    }

    /**
     * The field initialiser runs at construction, before onCreateView hands the listener to the
     * adapter. position indexes mList, which is the same list the adapter shows.
     */
    private BaseAdapter.OnRecyclerViewItemClickListener mAdapterClickListener = new BaseAdapter.OnRecyclerViewItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            EmbroiderData data = mList.get(position);
            if (data == null) {
                return;
            }
            // Both names are needed to build the file path, so an item missing either one is
            // silently ignored.
            if (TextUtils.isEmpty(data.folderName) || TextUtils.isEmpty(data.embroiderFileName)) {
                return;
            }
            File folder = new File(EmbroiderFileManager.getEmbroiderPath(), data.folderName);
            File targetFile = new File(folder.getPath(), data.embroiderFileName);
            System.out.println("targetFile: " + targetFile.getPath());
            if (!targetFile.exists()) {
                System.out.println("文件不存在");
                return;
            }
            System.out.println("embroider path: " + targetFile.getPath());

            // Turns the private files-dir path into a content URI. The authority must match a
            // FileProvider declared for the app, otherwise getUriForFile throws
            // IllegalArgumentException. The URI is sent as a string, so the receiving activity has
            // to parse it back.
            Uri dstUri = FileProvider.getUriForFile(getContext(), "cn.com.zenvifen.nsh.fileprovider", targetFile);
            System.out.println("dstUri: " + dstUri.toString());
            Intent intent = new Intent(getContext(), SewControlActivity.class);
            intent.putExtra("embroider_path", dstUri.toString());
            startActivity(intent);
        }
    };
}
