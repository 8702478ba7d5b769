/*
 * Feeds a ViewPager with tabs described by TabInfo records. Each page fragment is built from the
 * tab's fragment class and argument bundle, and its title from the tab's title resource. The page
 * the pager last made primary is remembered as the current fragment.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import data.TabInfo;

import java.util.ArrayList;

public final class FragmentTabAdapter extends FragmentPagerAdapter
{
    private Context context;
    private ArrayList<TabInfo> tabs;
    /**
     * Holds the last object passed to setPrimaryItem(...), and is null until that first call.
     */
    private Fragment currentFragment;

    public FragmentTabAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        tabs = new ArrayList<TabInfo>(4);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (Fragment) object;
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo tab = tabs.get(position);
        // FragmentPagerAdapter calls this only when it holds no fragment for the position yet, so
        // a fresh instance is created each time.
        return Fragment.instantiate(
            context, tab.fragmentClass.getName(), tab.arguments);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        final int titleResId = tabs.get(position).titleResId;
        return context.getText(titleResId);
    }

    public void addTab(Class<? extends Fragment> cl,
            int imageResId, int titleResId, int navigationId)
    {
        addTab(cl, imageResId, titleResId, navigationId, null);
    }

    /**
     * Returns the live list, so changes made through it alter the pager's data directly.
     */
    public ArrayList<TabInfo> getTabs()
    {
        return tabs;
    }

    public void addTab(Class<? extends Fragment> cl,
        int imageResId, int titleResId, int navigationId, Bundle bundle)
    {
        // Adding a tab does not notify the pager; tabs added after it is attached need a
        // notifyDataSetChanged call.
        tabs.add(new TabInfo(cl, imageResId, titleResId, navigationId, bundle));
    }
}
