package com.galdelin.szpaper.fragment;

import android.support.v4.app.Fragment;

import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.entity.Source;

/**
 * The channel and source subscription page. Its host hears a tapped source through
 * OnChannelSrcClickListener.
 */
public class SubscribeFragment extends Fragment {

	public interface OnChannelSrcClickListener {
		void onSrcClick(Channel channel, Source source);
	}
}
