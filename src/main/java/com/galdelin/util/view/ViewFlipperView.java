/*
 * Shows a swipeable image banner: one ImageView per bean inside a ViewFlipper, with a caption
 * strip and a row of dot indicators drawn over it. Touch handling records where a gesture starts
 * and, while it moves, decides whether the parent may take it over. On release it either reports a
 * tap with the current index or steps one image left or right with wrap-around. currentAdImgIndex
 * ties together the shown flipper child, the highlighted dot and the caption text, and change()
 * moves it forward the same way without a touch. The context must be a BaseActivity, because touch
 * handling casts it to pause the activity's pager during a gesture.
 */
package com.galdelin.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.entity.ViewFlipperBean;
import com.galdelin.szpaper.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ViewFlipperView extends FrameLayout implements View.OnClickListener {
	public final static int toChange = 1000;
	private ViewFlipper mViewFlipper;
	private LinearLayout mTipLinearLayout;
	private int animationDuration = 500;
	private float startX,startY = 0;
	private float endX,endY = 0;
	private Animation left2RightInAnimation, left2RightOutAnimation;
	private Animation right2LeftInAnimation, right2LeftOutAnimation;
	/**
	 * Index of the shown image, which is also the highlighted dot and the caption source; the
	 * wrap-around steps keep it within 0 to urls.size() - 1.
	 */
	private int currentAdImgIndex;
	private ImageLoader imageUtil;
	/** 必须是带有URL属性的集合list对象 */
	private List<ViewFlipperBean> urls = new ArrayList<ViewFlipperBean>();
	ViewClick viewClick;
	TextView tv_info;
	private Context context;

	public ViewFlipperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setView();
	}

	public ViewFlipperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setView();
	}

	public ViewFlipperView(Context context, List<ViewFlipperBean> urls,
			ViewClick viewClick) {
		super(context);
		this.context = context;
		this.urls = urls;
		imageUtil = ImageLoader.getInstance();
		this.viewClick = viewClick;
		setView();
	}

	/**
	 * Builds one picture per entry of urls. Only the list constructor supplies the list, the image
	 * loader and the click listener; the attribute-set constructors build an empty banner.
	 */
	private void setView() {
		// The full screen width is the slide distance, so an incoming image starts completely
		// off-screen and an outgoing one leaves completely.
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		this.mViewFlipper = new ViewFlipper(context);
		this.mTipLinearLayout = new LinearLayout(context);

		// The left2Right pair is used when the finger moves right and the previous image comes in
		// from the left; the right2Left pair is used for the next image.
		left2RightInAnimation = new TranslateAnimation(-screenWidth, 0, 0, 0);
		left2RightInAnimation.setDuration(animationDuration);
		left2RightOutAnimation = new TranslateAnimation(0, screenWidth, 0, 0);
		left2RightOutAnimation.setDuration(animationDuration);

		right2LeftInAnimation = new TranslateAnimation(screenWidth, 0, 0, 0);
		right2LeftInAnimation.setDuration(animationDuration);
		right2LeftOutAnimation = new TranslateAnimation(0, -screenWidth, 0, 0);
		right2LeftOutAnimation.setDuration(animationDuration);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_default_big)
					.showImageForEmptyUri(R.drawable.icon_default_big)
					.showImageOnFail(R.drawable.icon_default_big)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		ImageView image;
		for (int i = 0; i < urls.size(); i++) {
			image = new ImageView(context);
			image.setImageResource(R.drawable.icon_default_big);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			imageUtil.displayImage(urls.get(i).getUrl(), image, options);
			// The id equals the image's position in urls, and onClick passes that id on as the
			// index.
			image.setId(i);
			mViewFlipper.addView(image);
		}
		addView(mViewFlipper);

		// 加入说明内容
		tv_info = new TextView(context);
		tv_info.setTextColor(getResources().getColor(R.color.white));// 设置字体为白色
		tv_info.setBackgroundResource(R.drawable.list_blackbg_01);// 设置背景图片
		if (urls.size() > 0) {
			tv_info.setText(urls.get(0).getName());
		}
		tv_info.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		tv_info.setPadding(5, 0, 5, 10);
		// The strip is full width, 30dp high and pinned to the bottom; because it is added after
		// the flipper, it draws over the images.
		LayoutParams fl = new LayoutParams(
				LayoutParams.FILL_PARENT, Util.dpToPx(getResources(), 30));
		fl.gravity = Gravity.BOTTOM;
		tv_info.setLayoutParams(fl);
		addView(tv_info);

		// 加入小点点
		ImageView tipImageView;
		for (int i = 0; i < urls.size(); i++) {
			tipImageView = new ImageView(context);
			// Only the first dot starts highlighted, matching the starting index of 0.
			if (i == 0) {
				tipImageView.setImageResource(R.drawable.index_banner_01);
			} else {
				tipImageView.setImageResource(R.drawable.index_banner_02);
			}
			tipImageView.setPadding(5, 0, 5, 5);
			mTipLinearLayout.addView(tipImageView);
		}
		mTipLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		addView(mTipLinearLayout);
	}

	public interface ViewClick {
		public void onClick(int i);
	}

	public boolean onTouchEvent(android.view.MotionEvent event) {
	
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			// The pager's paging is switched off on touch-down so that a horizontal swipe moves
			// the banner rather than the host page; every exit path switches it back on.
			if (((BaseActivity) context).getViewPager() != null) {
				((BaseActivity) context).viewPager.setPagingEnabled(false);
			}
			
	
			// 手指按下的点为开始滑动的点
			startX = event.getX();
			startY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:	
		
			endX = event.getX();
			endY = event.getY();
			
			// Vertical drift over 150 px hands the gesture back to the parent so it can scroll;
			// anything smaller keeps the parent from intercepting.
			if (Math.abs(startY-endY)>150) {//如果只有上下移动，则event不消耗，交给父控件处理
				this.getParent().requestDisallowInterceptTouchEvent(false);
			}else{
				this.getParent().requestDisallowInterceptTouchEvent(true);//如果有左右移动，则消耗掉event事件
			}
			break;
		case MotionEvent.ACTION_UP:
			if (((BaseActivity) context).getViewPager() != null) {
				((BaseActivity) context).viewPager.setPagingEnabled(true);
			}
			// The parent is allowed to intercept again before tap or swipe is decided, so both
			// outcomes leave it restored.
			this.getParent().requestDisallowInterceptTouchEvent(false);
			// 手指离开的点为结束滑动的点
			endX = event.getX();
			endY = event.getY();
			// 当滑动的距离过小时都认为是点击，而不是滑动
			if (Math.abs(startX - endX) < 50 && Math.abs(startY - endY) < 50) {
				if (viewClick != null) viewClick.onClick(currentAdImgIndex);
				return false;
			}
			// 红点的切换
			// 如果只有一条数据或没有数据则不切换
			if (urls.size() <= 1) {
				return false;
			}
			// This dot is taken before the index moves, so it can be greyed afterwards.
			ImageView lastTipImageView = (ImageView) mTipLinearLayout
					.getChildAt(currentAdImgIndex);// 获取上一张图片
			// Example with three images at index 0: a rightward swipe gives -1, which wraps to 2.
			// If endX equals startX, neither branch runs and the same image is shown again.
			if (endX > startX) {
				mViewFlipper.setInAnimation(left2RightInAnimation);
				mViewFlipper.setOutAnimation(left2RightOutAnimation);
				currentAdImgIndex--;
				if (currentAdImgIndex < 0)// 当前到第一张图片，则把currentAdImgIndex复原最后一张图片
					currentAdImgIndex = urls.size() - 1;
			}

			if (endX < startX) {
				mViewFlipper.setInAnimation(right2LeftInAnimation);
				mViewFlipper.setOutAnimation(right2LeftOutAnimation);
				currentAdImgIndex++;
				if (currentAdImgIndex > urls.size() - 1)// 当前到最后一张图片，则把currentAdImgIndex复原第一张图片
					currentAdImgIndex = 0;
			}
			mViewFlipper.setDisplayedChild(currentAdImgIndex);
			ImageView currTipImageView = (ImageView) mTipLinearLayout
					.getChildAt(currentAdImgIndex);
			lastTipImageView.setImageResource(R.drawable.index_banner_02);// 获取上一张图片对应的小圆点状态
																			// ，变为灰色
			currTipImageView.setImageResource(R.drawable.index_banner_01);// 获取当前要跳转到的图片对应的小圆点状态
																			// ，变为白色
			// 加入说明内容
			tv_info.setText(urls.get(currentAdImgIndex).getName());
			break;
		// A cancel restores the pager and the parent, as a release does, but never changes the
		// image.
		case MotionEvent.ACTION_CANCEL:
			if (((BaseActivity) context).getViewPager() != null) {
				((BaseActivity) context).viewPager.setPagingEnabled(true);
			}
			
			this.getParent().requestDisallowInterceptTouchEvent(false);
			break;
		default:
		
			if (((BaseActivity) context).getViewPager() != null) {
				((BaseActivity) context).viewPager.setPagingEnabled(true);
			}
			
			break;
		}
		// Returning true keeps this view receiving the move and up events of the gesture.
		return true;
	};

	@Override
	public void onClick(View v) {
		// The view id is used as the index, which relies on the ids assigned in setView.
		int id = v.getId();
		viewClick.onClick(id);
	}

	public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
		// This reuses the touch logic for the intercept check, so a gesture that starts over a
		// child image is still handled by this view.
		return onTouchEvent(ev);
	};

	/**
	 * Advances one image right-to-left with wrap-around, keeping the dots and the caption in step,
	 * as a swipe does.
	 */
	public void change() {
		// With one image the index wraps straight back to 0, so the old and new dot are the same
		// view; it ends up highlighted because the highlight is set last.
		final ImageView lastTipImageView = (ImageView) mTipLinearLayout
				.getChildAt(currentAdImgIndex);
		mViewFlipper.setInAnimation(right2LeftInAnimation);
		mViewFlipper.setOutAnimation(right2LeftOutAnimation);
		currentAdImgIndex++;
		if (currentAdImgIndex > urls.size() - 1)// 当前到最后一张图片，则把currentAdImgIndex复原第一张图片
			currentAdImgIndex = 0;
		mViewFlipper.setDisplayedChild(currentAdImgIndex);
		final ImageView currTipImageView = (ImageView) mTipLinearLayout
				.getChildAt(currentAdImgIndex);
		lastTipImageView.setImageResource(R.drawable.index_banner_02);// 获取上一张图片对应的小圆点状态
																		// ，变为灰色
		currTipImageView.setImageResource(R.drawable.index_banner_01);// 获取当前要跳转到的图片对应的小圆点状态
																		// ，变为白色
		tv_info.setText(urls.get(currentAdImgIndex).getName());
	}

	/**
	 * This is built in setView before the image loop and is shared by every image in the banner.
	 */
	private DisplayImageOptions options;
}
