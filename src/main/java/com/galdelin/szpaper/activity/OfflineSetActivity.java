/*
 * Edits the offline download settings: which channels to download, the full or text-only mode, and
 * a time string. Channel choices go straight to DBDataHelper, while the mode and time are stored
 * in the "user_set" SharedPreferences under "pic" and "time". flags mirrors each channel's offline
 * state by list index, and both the rows and the select-all toggle read and write it.
 */
package com.galdelin.szpaper.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Channel;

import java.util.List;

public class OfflineSetActivity extends BaseActivity implements OnClickListener, RadioGroup.OnCheckedChangeListener {
	private RadioGroup rg_mode;
	private RadioButton rb_all;
	private RadioButton rb_txt;
	private Button btn_time;
	private ToggleButton btn_all;
	private ListView listView;

	private OfflineSetAdapter adapter;

	private List<Channel> channels;

	/**
	 * flags[i] belongs to channels.get(i), so the two must stay in the same order and size.
	 */
	private boolean[] flags;

	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_offline_set);
		initView();
		initData();
	}

	private void initView() {
		ImageButton btn_back = (ImageButton) findViewById(R.id.a_offlineset_back);
		rg_mode = (RadioGroup) findViewById(R.id.a_offlineset_mode_rg);
		rb_all = (RadioButton) findViewById(R.id.a_offlineset_mode_all);
		rb_txt = (RadioButton) findViewById(R.id.a_offlineset_mode_txt);
		btn_time = (Button) findViewById(R.id.a_offlineset_time);
		btn_all = (ToggleButton) findViewById(R.id.a_offlineset_all);
		listView = (ListView) findViewById(R.id.a_offlineset_lv);

		btn_back.setOnClickListener(this);
		btn_time.setOnClickListener(this);
		rg_mode.setOnCheckedChangeListener(this);
	}

	private void initData() {
		sp = getSharedPreferences("user_set", Context.MODE_PRIVATE);

		channels = DBDataHelper.getInstance().getSelectChannelsNoLove();

		// btn_all starts checked and is cleared by the first channel not marked offline, so it
		// stays checked only when all channels are offline; an empty list leaves it checked.
		btn_all.setChecked(true);

		flags = new boolean[channels.size()];
		for (int i = 0; i < channels.size(); i++) {
			Channel ch = channels.get(i);
			if (!ch.isOffline() && btn_all.isChecked()) {
				btn_all.setChecked(false);
			}
			flags[i] = ch.isOffline();
		}
		btn_time.setText(sp.getString("time", "7:30"));

		adapter = new OfflineSetAdapter();
		listView.setAdapter(adapter);

		// Attached only after the initial state is set, so the setChecked calls above write
		// nothing to the database.
		btn_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					for (int i = 0; i < flags.length; i++) {
						flags[i] = true;
					}
				} else {
					for (int i = 0; i < flags.length; i++) {
						flags[i] = false;
					}
				}
				adapter.notifyDataSetChanged();
				DBDataHelper.getInstance().updateChannelOffline(channels, isChecked);
			}
		});

		// rg_mode's listener is already set in initView, so this check also runs onCheckedChanged
		// and writes the same value back. The default of true selects the full mode.
		boolean pic = sp.getBoolean("pic", true);
		if (pic) {
			rb_all.setChecked(true);
		} else {
			rb_txt.setChecked(true);
		}
	}

	private void showTimeDialog() {
		String time = btn_time.getText().toString();
		// Expects "hour:minute"; the default "7:30" gives 7 and 30 for the picker.
		String[] times = time.split(":");
		TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Minutes are not zero-padded: 7 and 5 give "7:5", which split and Integer.valueOf
				// read back as 7 and 5.
				String time = hourOfDay + ":" + minute;
				btn_time.setText(time);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("time", time);
				edit.commit();
			}
		}, Integer.valueOf(times[0]), Integer.valueOf(times[1]), true);
		tpd.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.a_offlineset_back:
			finish();
			break;
		case R.id.a_offlineset_time:
			showTimeDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences.Editor edit = sp.edit();
		switch (checkedId) {
		case R.id.a_offlineset_mode_all:
			edit.putBoolean("pic", true);
			break;
		case R.id.a_offlineset_mode_txt:
			edit.putBoolean("pic", false);
			break;
		default:
			break;
		}
		edit.commit();
	}

	class OfflineSetAdapter extends BaseAdapter {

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
		public View getView(final int pos, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(OfflineSetActivity.this).inflate(R.layout.list_item_offlineset, null);
			}
			OfflineSetViewHolder clickHolder;
			Object obj = view.getTag();
			if (obj == null || !(obj instanceof OfflineSetViewHolder)) {
				clickHolder = new OfflineSetViewHolder();
				clickHolder.name = (TextView) view.findViewById(R.id.li_offlineset_name);
				clickHolder.btn = (ToggleButton) view.findViewById(R.id.li_offlineset_btn);
				view.setTag(clickHolder);
			} else {
				clickHolder = (OfflineSetViewHolder) obj;
			}
			final OfflineSetViewHolder holder = clickHolder;
			// A new listener is set on each getView call to bind the row's current pos, because
			// recycled views move between positions.
			holder.btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// flags[pos] decides the new state and the button is set to match it, so the
					// stored flag, the button and the database agree.
					if (flags[pos]) {
						holder.btn.setChecked(false);
						flags[pos] = false;
					} else {
						flags[pos] = true;
						holder.btn.setChecked(true);
					}
					DBDataHelper.getInstance().updateChannelOffline(channels.get(pos), holder.btn.isChecked());
				}
			});
			holder.name.setText(channels.get(pos).getName());
			holder.btn.setChecked(flags[pos]);
			return view;
		}

		class OfflineSetViewHolder {
			TextView name;
			ToggleButton btn;
		}

	}

}
