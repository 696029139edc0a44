/*
 * Feeds a fixed list of fragments to a ViewPager2 and lets callers force every page to be rebuilt
 * by bumping a version number that is folded into each item id.
 */
package cn.com.zenvifen.nsh.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class EmbroiderViewPagerAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragmentList;

    // 数据版本，参与生成 ItemId
    private long dataVersion = 0;

    public EmbroiderViewPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<Fragment> fragmentList) {
        super(fragmentActivity);
        this.fragmentList = fragmentList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getItemCount() {
        return fragmentList.size();
    }


    @Override
    public long getItemId(int position) {
        // For example, version 2 and position 5 give id 2005; decoding in containsItem holds only
        // while positions stay below 1000.
        return dataVersion * 1000 + position;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Ids from an older version fail this check, so after updateDataVersion the pager treats
        // each existing fragment as removed.
        long curDataVersion = itemId / 1000;
        int position = (int) (itemId % 1000);
        return curDataVersion == dataVersion &&  position >= 0 && position < fragmentList.size();
    }
     public void updateDataVersion() {
        dataVersion++;
     }
}
