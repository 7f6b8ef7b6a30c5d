package com.taltatro.instaconnect_doctor.Adaptor;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.taltatro.instaconnect_doctor.Fragment.MainFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * The page count is the tabCount passed in, and every page is a MainFragment built from its
 * position.
 */
public class SectionFragmentAdaptor extends FragmentPagerAdapter {

    FragmentManager fragmentManager;
    Map<Integer, String> fragmentTags;

    int count = 0;
    public SectionFragmentAdaptor(FragmentManager fm, int tabCount) {
        super(fm);
        this.fragmentManager=fm;
        this.fragmentTags = new HashMap<>();
        this.count = tabCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses a fragment already held under its generated tag. Recording
        // that tag lets getFragment find the live instance, since getItem only builds new ones.
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof MainFragment) {
            String tag = ((MainFragment) obj).getTag();
            this.fragmentTags.put(position, tag);
        }
        return obj;
    }

    /**
     * Returns null for a page never instantiated, or when the fragment manager no longer holds
     * that tag.
     */
    public MainFragment getFragment(int position) {
        String tag = this.fragmentTags.get(position);
        if (tag == null)
            return null;

        return (MainFragment) fragmentManager.findFragmentByTag(tag);
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return MainFragment.newInstance(position);
    }



    @Override
    public int getCount() {
        // Show total pages.
        return count;
    }

}
