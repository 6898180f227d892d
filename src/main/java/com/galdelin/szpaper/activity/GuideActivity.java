/*
 * Shows a swipeable introduction of three full-screen images, with a line indicator tracking the
 * current page. An inner adapter inflates each page on demand and registers it with the custom
 * pager, so the pager can find it again when the page is removed. The last page carries an enter
 * button that opens the user setup screen and finishes this one, so back does not return to the
 * guide.
 */
package com.galdelin.szpaper.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.widget.OutlineContainer;
import com.galdelin.szpaper.widget.XViewPager;
import com.viewpagerindicator.LinePageIndicator;

public class GuideActivity extends BaseActivity {

	/**
	 * Page order and page count both come from this array, and the adapter treats its last index
	 * as the final page.
	 */
	private int[] imgs = { R.drawable.guide_1, R.drawable.guide_2,
			R.drawable.guide_3 };
	private XViewPager viewPager;
	private GuideAdapter adapter;
	private LinePageIndicator pageIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_guide);
		initView();
	}

	private void initView() {
		viewPager = (XViewPager) findViewById(R.id.a_guide_viewpager);
		pageIndicator = (LinePageIndicator) findViewById(R.id.a_guide_pageindicator);
		adapter = new GuideAdapter();
		viewPager.setAdapter(adapter);
		pageIndicator.setViewPager(viewPager);
	}

	private void toMain() {

		Intent intent = new Intent(this, InitUserActivity.class);
		startActivity(intent);
		finish();
	}

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgs.length;
		}

		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(GuideActivity.this).inflate(
					R.layout.pager_item_guide, null);
			ImageView img = (ImageView) view.findViewById(R.id.pi_guide_img);
			img.setImageResource(imgs[position]);
			TextView btn = (TextView) view.findViewById(R.id.pi_guide_btn);
			// only the last page shows the enter button
			if (position == imgs.length - 1) {
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						toMain();
					}
				});
			}
			container.addView(view);
			// Records the page under its position, so destroyItem can look it up by position
			// rather than by the object passed in.
			viewPager.setObjectForPosition(view, position);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewPager.findViewFromObject(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			boolean same = false;
			// When the pager supplies an OutlineContainer wrapper, the page is its first child;
			// otherwise the view itself must be the page object.
			if (view instanceof OutlineContainer) {
				if (((OutlineContainer) view).getChildAt(0) == object) {
					same = true;
				}
			} else {
				same = view == object ? true : false;
			}

			return same;
		}
	}
}
