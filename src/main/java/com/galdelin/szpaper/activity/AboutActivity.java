/*
 * Shows a static about screen. The title bar gets a fixed caption and the body text comes from a
 * string resource. Both the back button and the row around it finish the activity, which returns
 * to whatever screen started it.
 */
package com.galdelin.szpaper.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;

public class AboutActivity extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_about);
		initView();
	}

	private void initView() {
		TextView tv_title=(TextView) findViewById(R.id.l_title_name);
		ImageButton btn_back=(ImageButton) findViewById(R.id.l_tltle_back);
		RelativeLayout rl_back=(RelativeLayout) findViewById(R.id.l_tltle_back_rl);
		tv_title.setText("关于我们");
		btn_back.setOnClickListener(this);
		rl_back.setOnClickListener(this);
		TextView  tv_content=(TextView) findViewById(R.id.a_about_content);
		tv_content.setText(R.string.about_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back row and its button fall through to one branch, so a tap on either closes the
		// screen.
		case R.id.l_tltle_back_rl:
		case R.id.l_tltle_back:
			finish();
			break;

		default:
			break;
		}		
	}

}
