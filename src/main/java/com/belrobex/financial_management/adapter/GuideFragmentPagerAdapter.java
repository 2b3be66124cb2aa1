package com.belrobex.financial_management.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager的Fragment适配器，每页一个Fragment
 */
public class GuideFragmentPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public GuideFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	/** 按Fragment实例取id（而非位置），重新加载后新的Fragment才会被添加，不会复用旧的 */
	@Override
	public long getItemId(int position) {
		return System.identityHashCode(mFragments.get(position));
	}

	@Override
	public int getCount() {
		return mFragments == null ? 0 : mFragments.size();
	}
}
