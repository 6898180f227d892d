package com.galdelin.szpaper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.szpaper.R;

/**
 * ListView with a "more" footer at the bottom: a tap on it calls the bottom listener, which loads
 * the next page and then calls onBottomComplete. Without more data the footer says so and does
 * nothing.
 */
public class DropDownListView extends ListView {
	private static final String MORE = "加载更多";
	private TextView footer;
	private OnClickListener onBottomListener;
	private boolean hasMore = true;

	public DropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		footer.setPadding(pad, pad, pad, pad);
		footer.setText(MORE);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasMore && onBottomListener != null) {
					onBottomListener.onClick(v);
				}
			}
		});
		// Not selectable, so item clicks keep their positions in the adapter's data.
		addFooterView(footer, null, false);
	}

	public void setOnBottomListener(OnClickListener onBottomListener) {
		this.onBottomListener = onBottomListener;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	/** Ends a load: the footer offers more, or tells that there is no more. */
	public void onBottomComplete() {
		if (hasMore) {
			footer.setText(MORE);
		} else {
			footer.setText(R.string.tip_search_nomore);
		}
	}
}
