package com.galdelin.szpaper.parallax.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

/**
 * Shows the given pictures one after another, each slowly panning and zooming, the next fading in
 * over the last.
 */
public class KenBurnsSupportView extends FrameLayout {

	/**
	 * Each picture stays in front this long before the next one fades in over it.
	 */
	private static final long SWAP_MS = 10000;
	private static final long FADE_MS = 500;

	private Random random = new Random();
	private ImageView[] imageViews = new ImageView[2];
	/**
	 * Empty until setResourceIds, so the cycle never starts and swapImage is never reached with a
	 * zero length.
	 */
	private int[] resourceIds = new int[0];
	/** Index into resourceIds of the picture in front. */
	private int index = -1;
	/** Which of imageViews is in front. */
	private int front = 0;

	private Runnable swapRunnable = new Runnable() {
		@Override
		public void run() {
			swapImage();
			postDelayed(this, SWAP_MS);
		}
	};

	public KenBurnsSupportView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Two views take turns: the new picture fades in on one while the old keeps showing on the
		// other.
		for (int i = 0; i < imageViews.length; i++) {
			imageViews[i] = new ImageView(context);
			imageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(imageViews[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	/** Sets the pictures to go through, shows the first and starts the cycle. */
	public void setResourceIds(int... resourceIds) {
		this.resourceIds = resourceIds;
		// swapImage adds one before use, so -1 restarts at the first picture.
		index = -1;
		removeCallbacks(swapRunnable);
		if (resourceIds.length > 0) {
			// Shows the first picture at once; the runnable then reposts itself every SWAP_MS.
			swapRunnable.run();
		}
	}

	private void swapImage() {
		// Wraps round: with three pictures the order is 0, 1, 2, 0.
		index = (index + 1) % resourceIds.length;
		// Flips between 0 and 1, so the view that went to the back becomes the new front.
		front = 1 - front;
		ImageView view = imageViews[front];
		view.setImageResource(resourceIds[index]);
		view.bringToFront();

		// At least 1.1 times, so a pan of up to 5% never shows an edge.
		float fromScale = 1.1f + random.nextFloat() * 0.2f;
		float toScale = 1.1f + random.nextFloat() * 0.2f;
		Animation scale = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		Animation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, pan(),
				Animation.RELATIVE_TO_SELF, pan(), Animation.RELATIVE_TO_SELF, pan(),
				Animation.RELATIVE_TO_SELF, pan());
		Animation fade = new AlphaAnimation(0, 1);
		// Motion runs FADE_MS past the swap, so the old picture is still moving while the next
		// fades in over it.
		scale.setDuration(SWAP_MS + FADE_MS);
		move.setDuration(SWAP_MS + FADE_MS);
		fade.setDuration(FADE_MS);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(scale);
		set.addAnimation(move);
		set.addAnimation(fade);
		// Keeps the last frame; without it the picture would snap back to unscaled at the end.
		set.setFillAfter(true);
		view.startAnimation(set);
	}

	/** A small random offset, as a fraction of the view's size. */
	private float pan() {
		// Between -0.05 and 0.05 of the view's size.
		return (random.nextFloat() - 0.5f) * 0.1f;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		removeCallbacks(swapRunnable);
		if (resourceIds.length > 0) {
			// Waits a full interval instead of swapping at once, so reattaching does not replace
			// the picture in front.
			postDelayed(swapRunnable, SWAP_MS);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Ends the self-reposting loop while the view is detached.
		removeCallbacks(swapRunnable);
		super.onDetachedFromWindow();
	}
}
