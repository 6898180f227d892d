/*
 * Collects free-text feedback and submits it through the application object on a worker thread. A
 * tap on send disables the button, runs the submission off the UI thread and posts a result code
 * back to a handler. The handler shows a toast, clears the text on success and re-enables the
 * button in every case.
 */
package com.galdelin.szpaper.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;

public class FeedbackActivity extends BaseActivity implements OnClickListener {

	private Button btn_send;
	private EditText et_content;

	/**
	 * Created on the UI thread, so messages posted from the worker are handled there; a what of 0
	 * means success and 1 means failure.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Util.showTextS(FeedbackActivity.this, R.string.msg_feedback_ok,
						true);
				et_content.setText("");
				break;
			case 1:
				Util.showTextS(FeedbackActivity.this,
						R.string.msg_feedback_fail, false);
				break;
			}
			// Runs for every message, so the button comes back whether the submission succeeded or
			// failed.
			btn_send.setEnabled(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_feedback);
		initView();
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.a_feedback_title_name);
		View rl_back = findViewById(R.id.a_feedback_tltle_back_rl);
		ImageButton btn_back = (ImageButton) findViewById(R.id.a_feedback_tltle_back);
		btn_send = (Button) findViewById(R.id.a_feedback_send);

		tv_title.setText("意见反馈");
		rl_back.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_send.setOnClickListener(this);

		et_content = (EditText) findViewById(R.id.a_feedback_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.a_feedback_tltle_back_rl:
		case R.id.a_feedback_tltle_back:
			finish();
			break;

		case R.id.a_feedback_send:
			send();
			break;
		default:
			break;
		}
	}

	private void send() {

		final String content = et_content.getText().toString();
		// Only a zero-length entry is rejected; text made only of spaces is still sent.
		if (TextUtils.isEmpty(content)) {
			Util.showTextS(this, R.string.msg_feedback_empty, false);
		} else {
			// Disabled before the task starts, so repeated taps cannot queue duplicate submissions
			// while one is pending.
			btn_send.setEnabled(false);
			ThreadUtils.execute(new Runnable() {

				@Override
				public void run() {
					boolean res = ((XApp) getApplication()).feedback(content);
					if (res) {
						handler.obtainMessage(0).sendToTarget();
					} else {
						handler.obtainMessage(1).sendToTarget();
					}

				}
			});

		}

	}
}
