package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.n_2;
import android.support.v4.b.s;
import android.support.v4.b.w;
import android.view.ViewGroup;

import data.TabInfo;

import java.util.ArrayList;

public final class FragmentTabAdapter extends w
{
    private Context context;
    private ArrayList<TabInfo> tabs;
    /**
     * Holds the last object passed to b(...), and is null until that first call.
     */
    private n_2 currentFragment;

    public FragmentTabAdapter(Context context, s fm) {
        super(fm);
        this.context = context;
        // Tabs keep the order they were added in, and each position is an index into this list.
        tabs = new ArrayList<TabInfo>(4);
    }

    @Override
    public int a() {
        return tabs.size();
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        super.b(container, position, object);
        currentFragment = (n_2) object;
    }

    @Override
    public n_2 c(int position) {
        TabInfo tab = tabs.get(position);
        return n_2.a(
            context, tab.fragmentClass.getName(), tab.arguments);
    }

    public n_2 getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public CharSequence a(int position) {
        final int titleResId = tabs.get(position).titleResId;
        // Every tab must carry a valid string resource id, or getText throws.
        return context.getText(titleResId);
    }

    public void addTab(Class<? extends n_2> cl,
            int imageResId, int titleResId, int navigationId)
    {
        addTab(cl, imageResId, titleResId, navigationId, null);
    }

    public ArrayList<TabInfo> getTabs()
    {
        // This returns the live list, so changing it changes the tabs.
        return tabs;
    }

    public void addTab(Class<? extends n_2> cl,
        int imageResId, int titleResId, int navigationId, Bundle bundle)
    {
        // The tab is appended, so it takes the next position.
        tabs.add(new TabInfo(cl, imageResId, titleResId, navigationId, bundle));
    }
}
