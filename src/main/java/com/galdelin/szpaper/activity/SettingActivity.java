/*
 * Builds the settings screen by wiring the title's back views and four entries to one click
 * handler. Each click either finishes the screen or starts another activity, and no state is kept
 * between clicks.
 */
package com.galdelin.szpaper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;

/**
 * 设置: entries to search, theme, feedback and about.
 */
public class SettingActivity extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_setting);
		TextView tv_title = (TextView) findViewById(R.id.l_title_name);
		tv_title.setText("设置");
		// The back icon and its surrounding layout are both wired, so a tap on either one finishes
		// the screen.
		findViewById(R.id.l_tltle_back_rl).setOnClickListener(this);
		findViewById(R.id.l_tltle_back).setOnClickListener(this);
		findViewById(R.id.a_setting_search).setOnClickListener(this);
		findViewById(R.id.a_setting_theme).setOnClickListener(this);
		findViewById(R.id.a_setting_feedback).setOnClickListener(this);
		findViewById(R.id.a_setting_about).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.l_tltle_back_rl:
		case R.id.l_tltle_back:
			finish();
			break;
		case R.id.a_setting_search:
			Intent intent = new Intent(this, SearchActivity.class);
			// Search started from here passes the channel name 全部 under
			// SearchActivity.ARG_CHANNELNAME.
			intent.putExtra(SearchActivity.ARG_CHANNELNAME, "全部");
			startActivity(intent);
			break;
		case R.id.a_setting_theme:
			startActivity(new Intent(this, SetThemeActivity.class));
			break;
		case R.id.a_setting_feedback:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.a_setting_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		default:
			break;
		}
	}
}
