/*
 * FragmentPagerAdapter base that also makes each subclass supply a secondary title for every page.
 */
package com.galdelin.szpaper.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class XFragmentPagerAdapter extends FragmentPagerAdapter
{
	public XFragmentPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

	public abstract CharSequence getSubPageTitle(int position);
	
}
