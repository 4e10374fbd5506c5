package com.dalvevio.PicMessages.PagerAdapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dalvevio.PicMessages.Fragments.CategoryFragment;
import com.dalvevio.PicMessages.R;

/**
 * One CategoryFragment page per category group; group i (from 1) holds MSG_CAT ids i00 to i49,
 * and its tab title is the i-th entry of the category_groups array.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final String[] groups;
    private final CategoryFragment[] pages;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        groups = context.getResources().getStringArray(R.array.category_groups);
        pages = new CategoryFragment[groups.length];
    }

    @Override
    public Fragment getItem(int position) {
        return CategoryFragment.create(position + 1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        pages[position] = (CategoryFragment) super.instantiateItem(container, position);
        return pages[position];
    }

    @Override
    public int getCount() {
        return groups.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return groups[position];
    }

    public void allIsReaded() {
        for (CategoryFragment page : pages) {
            if (page != null && page.getView() != null) {
                page.allIsReaded();
            }
        }
    }
}
