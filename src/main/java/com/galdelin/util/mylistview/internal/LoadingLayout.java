package com.galdelin.util.mylistview.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.util.mylistview.ILoadingLayout;

/**
 * The header or the footer of a pull-to-refresh view: the state label, a spinner while
 * refreshing, an optional picture and an optional last-updated line. New labels show from the
 * next state change on.
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private final ImageView image;
	private final ProgressBar progress;
	private final TextView text;
	private final TextView subText;
	private CharSequence pullLabel;
	private CharSequence releaseLabel;
	private CharSequence refreshingLabel;

	public LoadingLayout(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.l_pull_refresh, this);
		image = (ImageView) findViewById(R.id.pull_refresh_image);
		progress = (ProgressBar) findViewById(R.id.pull_refresh_progress);
		text = (TextView) findViewById(R.id.pull_refresh_text);
		subText = (TextView) findViewById(R.id.pull_refresh_sub_text);
	}

	/**
	 * Back to the pull state: the pull label, no spinner.
	 */
	public void reset() {
		text.setText(pullLabel);
		progress.setVisibility(View.GONE);
		image.setVisibility(image.getDrawable() == null ? View.GONE : View.VISIBLE);
	}

	public void releaseToRefresh() {
		text.setText(releaseLabel);
	}

	public void refreshing() {
		text.setText(refreshingLabel);
		image.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		subText.setText(label);
		subText.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		image.setImageDrawable(drawable);
		image.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		this.pullLabel = pullLabel;
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		text.setTypeface(tf);
		subText.setTypeface(tf);
	}
}
