package com.galdelin.szpaper.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 热门关键字云: the fed keywords are shown one a row, each at a random horizontal place and size,
 * and come in with an animation. A tap on a keyword goes to the item click listener with its
 * TextView.
 */
public class KeywordsFlow extends FrameLayout {
	/** Keywords shown at one time. */
	public static final int MAX = 10;

	private List<String> keywords = new ArrayList<String>();
	private long duration = 800;
	private OnClickListener itemClickListener;
	private Random random = new Random();

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setOnItemClickListener(OnClickListener listener) {
		this.itemClickListener = listener;
	}

	/** Adds a keyword to the next show; beyond MAX it is dropped. */
	public boolean feedKeyword(String keyword) {
		if (keywords.size() < MAX) {
			return keywords.add(keyword);
		}
		return false;
	}

	/** Forgets the fed keywords. */
	public void rubKeywords() {
		keywords.clear();
	}

	/** Removes the shown keywords. */
	public void rubAllViews() {
		removeAllViews();
	}

	/**
	 * Shows the fed keywords in place of the shown ones: type 1 zooms them in from large, type 2
	 * grows them from small.
	 */
	public boolean go2Show(int animType) {
		if (keywords.isEmpty()) {
			return false;
		}
		removeAllViews();
		for (String keyword : keywords) {
			TextView tv = new TextView(getContext());
			tv.setText(keyword);
			tv.setTextColor(Color.rgb(40 + random.nextInt(160), 40 + random.nextInt(160), 40 + random.nextInt(160)));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + random.nextInt(9));
			tv.setPadding(8, 8, 8, 8);
			// Fraction of the free width left of the keyword, used in onLayout.
			tv.setTag(random.nextFloat());
			tv.setOnClickListener(itemClickListener);
			addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			float from = animType == 1 ? 2f : 0.2f;
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(new AlphaAnimation(0f, 1f));
			set.addAnimation(new ScaleAnimation(from, 1f, from, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
			set.setDuration(duration);
			tv.startAnimation(set);
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		int width = right - left;
		int rowHeight = (bottom - top) / count;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			float frac = child.getTag() instanceof Float ? (Float) child.getTag() : 0.5f;
			int x = (int) (Math.max(0, width - cw) * frac);
			int y = i * rowHeight + Math.max(0, rowHeight - ch) / 2;
			child.layout(x, y, x + cw, y + ch);
		}
	}
}
