/*
 * Shows the user's point tasks: one row per task with its daily limit, points per completion and
 * progress, plus a footer with the current point total. onCreate builds the views with the content
 * area hidden and the empty placeholder shown, attaches an adapter, and fetches the task list on a
 * worker thread. Only when that list has at least one entry does the UI thread fill the adapter
 * and show the content. The total is refreshed in each onResume from a static value on XApp, and a
 * share popup opens 500 ms after creation.
 */
package com.galdelin.szpaper.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.adapter.MyBaseAdapter;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.entity.TaskList;
import com.galdelin.szpaper.util.PopShare;
import com.galdelin.szpaper.util.ThreadUtils;

import java.util.List;

/**
 * 积分明细
 * 
 * @ClassName: ScoreActivity
 */
public class ScoreActivity extends BaseActivity implements OnClickListener {
	private View btn_back;
	private View bottom;
	private ListView listView;
	private ScoreAdapter adapter;
	private List<TaskList> taskLists;
	private TextView tv_total;
	private View v_empty;
	private View ll_context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_score);
		initView();
		initData();
		// The popup is posted to the main thread rather than opened at once, so it appears 500 ms
		// after onCreate returns.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new PopShare(ScoreActivity.this, 54, null);
			}
		}, 500);
	}

	private void initView() {
		btn_back = findViewById(R.id.a_score_back);
		listView = (ListView) findViewById(R.id.a_score_lv);
		btn_back.setOnClickListener(this);
		// The footer holding the total is inflated on its own and attached to the list, so it
		// scrolls after the last task row; tv_total comes from this footer, not from the activity
		// layout.
		bottom = LayoutInflater.from(this).inflate(R.layout.a_score_bottom,
				null);
		tv_total = (TextView) bottom.findViewById(R.id.tv_total);
		listView.addFooterView(bottom);

		v_empty = findViewById(R.id.v_empty);
		ImageView iv_empty = (ImageView) findViewById(R.id.iv_empty);
		ll_context = findViewById(R.id.ll_context);
		// Content stays hidden until GetDateRunnable finds tasks, so an empty or null result
		// leaves the placeholder image showing; which image is used depends on isDay().
		ll_context.setVisibility(View.GONE);
		if (isDay()) {
			iv_empty.setImageResource(R.drawable.other_default_pic_nodate);
		} else {
			iv_empty
					.setImageResource(R.drawable.other_default_pic_nodate_night);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Nothing is written when no score info is cached, so the footer keeps its layout text;
		// the wording depends on the user_login flag in the user_info preferences.
		if (XApp.scroreInfo_temp != null) {
			SharedPreferences sp_user = getSharedPreferences("user_info", MODE_PRIVATE);
			boolean isLogin = sp_user.getBoolean("user_login", false);
			if (isLogin) {
				tv_total.setText("您现在已拥有" + XApp.scroreInfo_temp.getScore()
						+ "积分");
			} else {
				tv_total.setText("现在已拥有 " + XApp.scroreInfo_temp.getScore()
						+ "积分，登录后才能累计积分噢");
			}
		}
	}

	private void initData() {
		// taskLists is still null at this point; the adapter receives the real list later through
		// setList on the UI thread.
		adapter = new ScoreAdapter(this, taskLists);
		listView.setAdapter(adapter);
		ThreadUtils.execute(new GetDateRunnable());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.a_score_back:
			finish();
			break;
		case R.id.btn_u:
			WebViewActivity.toShop(this);
			break;
		default:
			break;
		}
	}

	class ScoreAdapter extends MyBaseAdapter {
		public ScoreAdapter(Context context, List list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			TaskList tsk = (TaskList) list.get(position);
			// A new row is inflated for every position, and the recycled view passed in is
			// ignored.
			View v = LayoutInflater.from(context).inflate(R.layout.list_score,
					null);

			TextView task = (TextView) v.findViewById(R.id.score_task);
			TextView time = (TextView) v.findViewById(R.id.score_time);
			ProgressBar pb = (ProgressBar) v.findViewById(R.id.pb);
			TextView tv_pb = (TextView) v.findViewById(R.id.tv_pb);
			TextView tv_add = (TextView) v.findViewById(R.id.tv_add);

			task.setText(tsk.getTaskDesc());
			time.setText(new StringBuilder(String.valueOf(tsk.getTaskLimit()))
					.append("次/天,").append(tsk.getTaskScore()).append("积分/次")
					.toString());
			// Integer percentage: 3 finished of a limit of 5 gives 300 / 5 = 60, shown as 60%; 1
			// of 3 gives 33%.
			tv_pb.setText(new StringBuilder(String.valueOf(tsk.getTaskFinish()
					* 100 / tsk.getTaskLimit())).append("%").toString());

			// When finished equals the limit the remaining-count label is hidden; with limit 5 and
			// 3 finished it reads 还差2次.
			if (tsk.getTaskLimit() == tsk.getTaskFinish()) {
				tv_add.setVisibility(View.GONE);
			} else {
				tv_add.setVisibility(View.VISIBLE);
				tv_add.setText("还差"
						+ (tsk.getTaskLimit() - tsk.getTaskFinish()) + "次");
			}

			pb.setMax(tsk.getTaskLimit());
			pb.setProgress(tsk.getTaskFinish());

			// The divider is hidden only on the last task row, the one just above the footer.
			if (position == list.size() - 1) {
				v.findViewById(R.id.v_line).setVisibility(View.GONE);
			}
			return v;
		}
	}

	private class GetDateRunnable implements Runnable {
		@Override
		public void run() {
			// Runs on a ThreadUtils worker; the list is stored in the field here but only handed
			// to the adapter on the UI thread.
			taskLists = ((XApp) getApplication()).getTaskList();
			if (taskLists != null && taskLists.size() >= 1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						v_empty.setVisibility(View.GONE);
						ll_context.setVisibility(View.VISIBLE);
						adapter.setList(taskLists);
					}
				});
			}
		}
	}
}
