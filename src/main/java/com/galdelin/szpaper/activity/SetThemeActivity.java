/*
 * Lets the user pick one of three themes, stored as 0, 1 or 2 under "theme" in the sys_set
 * preferences, and highlights the chosen option in orange while resetting the previous one to
 * white. Each change also writes a textsize value to the user_set preferences: 2 for themes 0 and
 * 1, and 3 for theme 2. Tapping the theme that is already selected writes nothing.
 */
package com.galdelin.szpaper.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;

public class SetThemeActivity extends BaseActivity implements OnClickListener {
	private View v_normal;
	private View v_worldcup;
	private View v_father;
	/**
	 * Mirrors the saved theme; the change methods compare against it, so re-selecting the current
	 * theme does nothing.
	 */
	private int themeId;
	private SharedPreferences sp;
	private SharedPreferences sp_set;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_settheme);
		initView();
		initData();
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.l_title_name);
		ImageButton btn_back = (ImageButton) findViewById(R.id.l_tltle_back);
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.l_tltle_back_rl);
		tv_title.setText(R.string.theme_set);
		btn_back.setOnClickListener(this);
		rl_back.setOnClickListener(this);

		v_normal = findViewById(R.id.a_settheme_normal);
		v_worldcup = findViewById(R.id.a_settheme_worldcup);
		v_father = findViewById(R.id.a_settheme_father);
		v_normal.setOnClickListener(this);
		v_worldcup.setOnClickListener(this);
		v_father.setOnClickListener(this);
	}

	private void initData() {
		sp = getSharedPreferences("sys_set", MODE_PRIVATE);
		sp_set = getSharedPreferences("user_set", MODE_PRIVATE);
		themeId = sp.getInt("theme", 0);
		// Whitening v_normal and then highlighting themeId's view sets the initial state; with
		// themeId 0, v_normal ends orange. A stored value outside 0 to 2 highlights v_normal.
		changeThemeBg(v_normal);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.a_settheme_worldcup:
			change2worldcup();
			break;
		case R.id.a_settheme_father:
			change2father();
			break;
		case R.id.l_tltle_back:
		case R.id.l_tltle_back_rl:
			finish();
			break;
		default:
			// Any click not matched above, including one on v_normal, selects the normal theme.
			change2normal();
			break;
		}
	}

	private void change2normal() {
		if (themeId != 0) {
			// The old view must be fetched before themeId changes, so that changeThemeBg can
			// whiten it.
			View view = getCurView();
			themeId = 0;
			changeThemeBg(view);
			// commit() writes synchronously on the UI thread before returning.
			sp.edit().putInt("theme", themeId).commit();
			sp_set.edit().putInt("textsize", 2).commit();
		}
	}

	private void change2worldcup() {
		if (themeId != 1) {
			// Starting from theme 0, this whitens v_normal, colours v_worldcup orange and saves
			// theme 1 with textsize 2.
			View view = getCurView();
			themeId = 1;
			changeThemeBg(view);
			sp.edit().putInt("theme", themeId).commit();
			sp_set.edit().putInt("textsize", 2).commit();
		}

	}

	private void change2father() {
		if (themeId != 2) {
			View view = getCurView();
			themeId = 2;
			changeThemeBg(view);
			sp.edit().putInt("theme", themeId).commit();
			// Only this theme stores textsize 3.
			sp_set.edit().putInt("textsize", 3).commit();
		}
	}

	private void changeThemeBg(View view) {
		view.setBackgroundResource(R.color.common_white);
		switch (themeId) {
		case 1:
			v_worldcup.setBackgroundResource(R.color.common_orange);
			break;
		case 2:
			v_father.setBackgroundResource(R.color.common_orange);
			break;
		case 0:
		default:
			v_normal.setBackgroundResource(R.color.common_orange);
			break;
		}
	}

	/**
	 * Maps themeId to its option view, falling back to v_normal just as changeThemeBg does.
	 */
	private View getCurView() {
		View view;
		switch (themeId) {
		case 1:
			view = v_worldcup;
			break;
		case 2:
			view = v_father;
			break;
		case 0:
		default:
			view = v_normal;
			break;
		}
		return view;
	}
}
