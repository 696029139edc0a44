/*
 * Shows the stored embroidery patterns as tabbed pages. All patterns are read through
 * EmbroiderFileManager and grouped by each item's tabName, and each group becomes one
 * EmbroiderFragment page in a ViewPager2 whose tabs TabLayoutMediator keeps in step. tabNameList
 * and fragmentList are kept index-aligned, so tab i is the title of page i. Coming back from the
 * upload screen rebuilds both lists in place and notifies the adapter. Two extra buttons print the
 * pattern list or open a stored .dst file in the sewing control screen.
 */
package cn.com.zenvifen.nsh.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.adapter.EmbroiderViewPagerAdapter;
import cn.com.zenvifen.nsh.data.EmbroiderData;
import cn.com.zenvifen.nsh.fragment.EmbroiderFragment;
import cn.com.zenvifen.nsh.manager.EmbroiderFileManager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatternGalleryActivity extends FragmentActivity implements View.OnClickListener {

    private TabLayout mTabLayout;
    private ViewPager2 mViewPager;
    private EmbroiderViewPagerAdapter mPagerAdapter;
    private List<String> tabNameList;
    List<Fragment> fragmentList;
    private String embroiderPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_gallery);

        findViewById(R.id.ibtn_back).setOnClickListener(this);
        findViewById(R.id.ibtn_upload_pattern).setOnClickListener(this);
        findViewById(R.id.activity_pattern_gallery__read_pattern).setOnClickListener(this);
        findViewById(R.id.activity_pattern_gallery__read_pattern_database).setOnClickListener(this);

        mTabLayout = findViewById(R.id.activity_pattern_gallery__tab_layout);
        mViewPager = findViewById(R.id.activity_pattern_gallery__view_pager);

        // 初始化测试专用目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File filedir = getFilesDir();
            embroiderPath = filedir.getPath() + "/embroider";
        }
        initData();
    }

    private void initData(){
        List<EmbroiderData> fileList = new ArrayList<>();
        fileList.addAll(EmbroiderFileManager.getInstance().queryAllPattern());

        Map<String, List<EmbroiderData>> fileListByTabName = groupDataByTabName(fileList);
        // Tab order follows HashMap key iteration, not the order in which the query returned the
        // patterns. Both lists are built from this single key list, so their indexes match. With
        // no patterns there are no tabs and no pages.
        tabNameList = new ArrayList<>(fileListByTabName.keySet());
        fragmentList = new ArrayList<>();

        for (String tabName : tabNameList) {
            fragmentList.add(EmbroiderFragment.newInstance(fileListByTabName.get(tabName)));
            // Tabs added here are replaced once the mediator attaches: it rebuilds one tab per
            // adapter page and takes each title from tabNameList at the same index.
            mTabLayout.addTab(mTabLayout.newTab().setText(tabName));
        }

        mPagerAdapter = new EmbroiderViewPagerAdapter(this, fragmentList);
        mViewPager.setAdapter(mPagerAdapter);

        // 将ViewPager和TabLayout联系在一起
        TabLayoutMediator mediator = new TabLayoutMediator(mTabLayout, mViewPager,
                new TabLayoutMediator.TabConfigurationStrategy(){
                    /**
                     * 当TabLayout初始化加载数据的时候回调这个方法
                     * @param tab 当前tab对象
                     * @param position 当前tab的索引
                     */
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        // 修改tab的标题
                        tab.setText(tabNameList.get(position));
                    }
                }
        );
        // 这一行执行之后onConfigureTab()方法才会执行,而且tablayout的所有设置都必须在这个方法执行之前完成,否则无效
        mediator.attach();
    }

    @Override public void onClick(View view) {
        if(view.getId() == R.id.ibtn_back){
            this.finish();
        }else if(view.getId() == R.id.ibtn_upload_pattern){
            jumpToActivity();
        }else if(view.getId() == R.id.activity_pattern_gallery__read_pattern){
            testRead();
        }else if(view.getId() == R.id.activity_pattern_gallery__read_pattern_database){
            testReadDatabase();
        }
    }

    private void jumpToActivity(){
        Intent intent = new Intent(this, UploadPatternActivity.class);
        // 10000 is the request code that onActivityResult matches to reload the gallery.
        startActivityForResult(intent, 10000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        System.out.println(">>>>>> requestCode:"+requestCode +", resultCode:"+resultCode);
        // The reload runs for any resultCode, cancellation included, so the gallery is refreshed
        // every time the upload screen closes.
        switch (requestCode) {
            case 10000:
                List<EmbroiderData> fileList = new ArrayList<>();
                fileList.addAll(EmbroiderFileManager.getInstance().queryAllPattern());
                Map<String, List<EmbroiderData>> fileListByTabName = groupDataByTabName(fileList);
                // Both lists are cleared and refilled rather than replaced. fragmentList therefore
                // stays the same object that was passed to the adapter's constructor, and the
                // mediator reads the current titles. No tabs are added here; after
                // notifyDataSetChanged the mediator rebuilds them from the adapter.
                tabNameList.clear();
                tabNameList.addAll(new ArrayList<>(fileListByTabName.keySet()));
                fragmentList.clear();
                for (String tabName : tabNameList) {
                    fragmentList.add(EmbroiderFragment.newInstance(fileListByTabName.get(tabName)));
                }
                mPagerAdapter.updateDataVersion();
                mPagerAdapter.notifyDataSetChanged();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    private void testRead(){
        System.out.println(">>>>>>> testRead");
        File fileDir = new File(embroiderPath);
        File[] files = fileDir.listFiles();

        // listFiles returns null when the folder does not exist or is not a directory; in that
        // case, or when the folder is empty, nothing is opened.
        if (files == null || files.length == 0){
            return;
        }

        for (int i=0; i<files.length; i++){
            System.out.println(">>>>>>> embroider 下 "+ i +" : " + files[i].getPath());
        }

        // The first entry is treated as a sub-folder that holds embroider.dst. listFiles does not
        // promise any order, so which entry comes first is not fixed. getUriForFile throws
        // IllegalArgumentException if the file lies outside the provider's configured paths.
        String fileName = files[0].getPath() + "/embroider.dst";
        File dstFile = new File(fileName);
        Uri uri = FileProvider.getUriForFile(this, "cn.com.zenvifen.nsh.fileprovider", dstFile);

        Intent intent = new Intent(this, SewControlActivity.class);
        // The content URI is passed as a string under the embroider_path extra, for
        // SewControlActivity to read.
        intent.putExtra("embroider_path", uri.toString());
        startActivity(intent);
    }

    private void testReadDatabase(){
        System.out.println(">>>>>> testReadDatabase");
        List<EmbroiderData> patternList = EmbroiderFileManager.getInstance().queryAllPattern();
        for (int i = 0; i<patternList.size(); i++) {
            System.out.println("第"+ i +"item: "+ patternList.get(i).toString());
        }
    }

    /**
     * 依据绣花文件类别对绣花文件进行分组
     */
    private Map<String,List<EmbroiderData>> groupDataByTabName(List<EmbroiderData> fileList){
        // Example: items tagged A, B, A give {A: [first, third], B: [second]}, and each group
        // keeps the input order. An item whose tabName is null goes into the group under the null
        // key.
        Map<String, List<EmbroiderData>> result = new HashMap<>();
        for(EmbroiderData item : fileList){
            String tabName = item.tabName;
            if(!result.containsKey(tabName)){
                result.put(tabName,new ArrayList<>());
            }
            result.get(tabName).add(item);
        }
        return result;
    }
}
