/*
 * Builds a two-page book screen around one ViewPager. Tab clicks call setCurrentItem, and the
 * pager's page-change callback recolours the tabs, so the tab colours follow the pager whether the
 * user taps a tab or swipes. The title's back icon and its surrounding layout both finish the
 * screen.
 */
package com.galdelin.szpaper.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.fragment.BookClassFragment;
import com.galdelin.szpaper.fragment.BookFragment;

/**
 * 书城: two pages of one screen, the recommended books (BookFragment) and the book classes
 * (BookClassFragment), switched by the two tabs on top.
 */
public class BookActivity extends BaseActivity implements OnClickListener {
	/** The book channel both pages load. */
	private static final int BOOK_CHANNEL_ID = 144;

	private ViewPager pager;
	private TextView tab_recommend;
	private TextView tab_class;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_book);
		findViewById(R.id.l_tltle_back_rl).setOnClickListener(this);
		findViewById(R.id.l_tltle_back).setOnClickListener(this);
		tab_recommend = (TextView) findViewById(R.id.a_book_recommend);
		tab_class = (TextView) findViewById(R.id.a_book_class);
		tab_recommend.setOnClickListener(this);
		tab_class.setOnClickListener(this);

		pager = (ViewPager) findViewById(R.id.a_book_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter asks for an item only when it holds no fragment for that
				// position yet, so each page is built once and kept while the activity lives.
				return position == 0 ? new BookFragment(BOOK_CHANNEL_ID) : new BookClassFragment();
			}

			@Override
			public int getCount() {
				// Must match the two positions that getItem and selectTab handle.
				return 2;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the tab colours in step with swipes, not only with tab clicks, which do no
				// more than move the pager.
				selectTab(position);
			}
		});
		// onPageSelected fires only when the page changes, so the starting page 0 has to be
		// coloured here.
		selectTab(0);
	}

	/**
	 * Colours exactly one tab as on: position 0 lights the recommend tab and 1 the class tab; any
	 * other value leaves both off.
	 */
	private void selectTab(int position) {
		tab_recommend.setTextColor(getResources().getColor(position == 0 ? R.color.text_on : R.color.text_off));
		tab_class.setTextColor(getResources().getColor(position == 1 ? R.color.text_on : R.color.text_off));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.l_tltle_back_rl:
		case R.id.l_tltle_back:
			finish();
			break;
		case R.id.a_book_recommend:
			pager.setCurrentItem(0);
			break;
		case R.id.a_book_class:
			pager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
}
