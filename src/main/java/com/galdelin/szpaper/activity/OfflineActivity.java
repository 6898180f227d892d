/*
 * Shows the channels chosen for offline download with each one's progress, and starts or stops
 * OfflineDownloadService. Channels come from DBDataHelper and are indexed by id in sparseArray, so
 * each progress broadcast can find its Channel. mReceiver updates that channel, the finish counter
 * and the list. finish counts channels at progress 100; it drives the "finish/total" label and the
 * switch back to the start button once all channels are done. The receiver is registered in
 * initData only when channels exist, and it is unregistered in onDestroy.
 */
package com.galdelin.szpaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.serv.OfflineDownloadService;
import com.galdelin.szpaper.util.FirstScore;
import com.galdelin.szpaper.util.GetScore;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;

import java.util.List;

public class OfflineActivity extends BaseActivity implements OnClickListener {
	private View btn_back;
	private Button btn_start;
	private Button btn_stop;
	private Button btn_set;
	private TextView tv_total;
	private ListView listView;

	private OfflineAdapter adapter;

	/**
	 * OfflineAdapter reads these same Channel objects, so progress set on them shows up in the
	 * list after a notify.
	 */
	private List<Channel> channels;

	/**
	 * Maps a channel id to its Channel in channels, so the id carried by a broadcast can be turned
	 * into the object to update.
	 */
	private SparseArray<Channel> sparseArray = new SparseArray<Channel>();

	/**
	 * Count of channels at progress 100; with three channels and two done, the label reads 2/3.
	 */
	private int finish = 0;

	/**
	 * Set once the receiver is registered, so onDestroy unregisters only then; unregistering a
	 * receiver that was never registered throws IllegalArgumentException.
	 */
	private boolean isRegiste = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_offline);

		initView();
		initData();
	}

	private void initView() {
		btn_back = findViewById(R.id.a_score_back);
		btn_start = (Button) findViewById(R.id.btn_start);
		btn_stop = (Button) findViewById(R.id.btn_stop);
		btn_set = (Button) findViewById(R.id.btn_set);
		tv_total = (TextView) findViewById(R.id.tv_total);
		listView = (ListView) findViewById(R.id.a_offline_lv);

		btn_back.setOnClickListener(this);
		btn_start.setOnClickListener(this);
		btn_stop.setOnClickListener(this);
		btn_set.setOnClickListener(this);
	}

	private void initData() {
		channels = DBDataHelper.getInstance().getOfflineChannels();
		// With no channels, the list and both buttons are hidden, and the label reads 0/0.
		if (channels == null || channels.isEmpty()) {
			listView.setVisibility(View.GONE);
			btn_start.setVisibility(View.GONE);
			btn_stop.setVisibility(View.GONE);
			tv_total.setText("现已下载 " + 0 + "/" + (channels == null ? 0 : channels.size()));
		} else {
			listView.setVisibility(View.VISIBLE);
			finish = 0;
			for (Channel channel : channels) {
				if (channel.getProgress() == 100) {
					finish++;
				}
				sparseArray.append(channel.getId(), channel);
			}
			tv_total.setText("现已下载 " + finish + "/" + channels.size());
			adapter = new OfflineAdapter(this, channels);
			listView.setAdapter(adapter);

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.galdelin.szpaper.offline.update");
			// From API 33 on, the RECEIVER_NOT_EXPORTED flag stops broadcasts from other apps from
			// reaching this receiver.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mReceiver, intentFilter);
			}
			isRegiste = true;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the channels on every resume and counts the finished ones among them again.
		channels = DBDataHelper.getInstance().getOfflineChannels();
		if (channels == null || channels.isEmpty()) {
			listView.setVisibility(View.GONE);
			btn_start.setVisibility(View.GONE);
			btn_stop.setVisibility(View.GONE);
		} else {
			// Start or stop is shown depending on whether the download service is running right
			// now.
			if (!Util.isServiceStart(this, OfflineDownloadService.class)) {
				btn_start.setVisibility(View.VISIBLE);
				btn_stop.setVisibility(View.GONE);
			} else {
				btn_start.setVisibility(View.GONE);
				btn_stop.setVisibility(View.VISIBLE);
			}
			listView.setVisibility(View.VISIBLE);
			finish = 0;
			for (Channel channel : channels) {
				if (channel.getProgress() == 100) {
					finish++;
				}
				// A reloaded Channel replaces the earlier entry under the same id, so later
				// broadcasts update the objects now in the list.
				sparseArray.append(channel.getId(), channel);
			}
			tv_total.setText("现已下载 " + finish + "/" + channels.size());
			if (adapter != null) {
				adapter.setChannels(channels);
			} else {
				// initData found no channels at onCreate: it sets up the list and the progress
				// receiver for the ones chosen since in OfflineSetActivity.
				initData();
			}
			adapter.notifyDataSetChanged();

			// Once every channel is complete there is nothing left to fetch, so start is offered
			// again whatever the service state.
			if (finish == channels.size()) {
				btn_start.setVisibility(View.VISIBLE);
				btn_stop.setVisibility(View.GONE);
			}

		}
	}

	@Override
	protected void onDestroy() {
		if (isRegiste) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.a_score_back:
			finish();
			break;
		case R.id.btn_start:
			btn_start.setVisibility(View.GONE);
			btn_stop.setVisibility(View.VISIBLE);
			// Stored progress is reset before the service starts, so the run begins at zero for
			// every channel.
			DBDataHelper.getInstance().resetOfflineChannelProgress();
			startService(new Intent(this, OfflineDownloadService.class));
			// FirstScore is created half a second later on this thread's looper, while GetScore is
			// handed to ThreadUtils.execute right away.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new FirstScore(OfflineActivity.this, 53, null);
				}
			}, 500);
			ThreadUtils.execute(new GetScore(this, 8, 0));
			break;
		case R.id.btn_set:
			startActivity(new Intent(this, OfflineSetActivity.class));
			break;
		case R.id.btn_stop:
			stopService(new Intent(this, OfflineDownloadService.class));
			// Stopping resets only the in-memory progress; the stored progress is reset on the
			// next start.
			for (Channel channel : channels) {
				channel.setProgress(0);
			}
			finish = 0;
			tv_total.setText("现已下载 " + finish + "/" + channels.size());
			adapter.notifyDataSetChanged();
			btn_start.setVisibility(View.VISIBLE);
			btn_stop.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galdelin.szpaper.offline.update".equals(action)) {
				int chid = intent.getIntExtra("channel_id", 0);
				int pro = intent.getIntExtra("progress", 0);
				// Each broadcast with progress 100 counts one more finished channel. For three
				// channels, the third such broadcast makes the label 3/3 and triggers the reset
				// below.
				if (pro == 100) {
					finish++;
					tv_total.setText("现已下载 " + finish + "/" + channels.size());
				}
				Channel channel = sparseArray.get(chid);
				channel.setProgress(pro);
				adapter.setChannels(channels);
				adapter.notifyDataSetChanged();
				// After all channels finish, the counter and the stored progress are cleared, but
				// the in-memory 100 values stay, so the list still shows every channel as done.
				if (finish == channels.size()) {
					finish = 0;
					DBDataHelper.getInstance().resetOfflineChannelProgress();
					btn_start.setVisibility(View.VISIBLE);
					btn_stop.setVisibility(View.GONE);
				}
			}
		}
	};

	class OfflineAdapter extends BaseAdapter {
		private Context context;
		private List<Channel> channels;

		public OfflineAdapter(Context context, List<Channel> channels) {
			super();
			this.context = context;
			this.channels = channels;
		}

		@Override
		public int getCount() {
			return channels != null ? channels.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return channels != null ? channels.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return channels == null ? 0 : position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses the recycled row and keeps its looked-up views in the tag, so findViewById
			// runs only when a row view is first built.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.list_item_offline, null);
			}
			OfflineViewHolder holder;
			Object obj = view.getTag();
			if (obj == null || !(obj instanceof OfflineViewHolder)) {
				holder = new OfflineViewHolder();
				holder.name = (TextView) view.findViewById(R.id.li_offline_name);
				holder.progress = (TextView) view.findViewById(R.id.li_offline_progress);
				holder.pb = (ProgressBar) view.findViewById(R.id.pb);
				view.setTag(holder);
			} else {
				holder = (OfflineViewHolder) obj;
			}
			holder.name.setText(channels.get(position).getName());
			int pro = channels.get(position).getProgress();
			// Progress 0 shows the not-started text and 100 the completed text; any other value
			// shows as a percentage such as "45%". The bar gets the same value.
			if (pro == 0) {
				holder.progress.setText("未开启");
			} else if (pro == 100) {
				holder.progress.setText("已完成");
			} else {
				holder.progress.setText(pro + "%");
			}
			holder.pb.setProgress(pro);
			return view;
		}

		class OfflineViewHolder {
			TextView name;
			TextView progress;
			ProgressBar pb;
		}

		public List<Channel> getChannels() {
			return channels;
		}

		public void setChannels(List<Channel> channels) {
			this.channels = channels;
		}

	}

}
