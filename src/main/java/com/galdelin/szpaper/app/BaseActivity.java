package com.galdelin.szpaper.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galdelin.szpaper.activity.ArticleDetailActivity;
import com.galdelin.szpaper.activity.TopActivity;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.BookBean;
import com.galdelin.szpaper.receiver.PushMsgReceiver;
import com.galdelin.szpaper.widget.XViewPager;

/**
 * Base of the app's screens: keeps them on AppManager's stack, shows push messages while in
 * front, and opens articles.
 */
public class BaseActivity extends FragmentActivity {
	/**
	 * The only action the push receiver listens for.
	 */
	private static final String ACTION_PUSH = "com.galdelin.szpaper.message.push";

	/**
	 * The screen's channel pager, if it has one. ViewFlipperView stops its paging while a banner
	 * is dragged.
	 */
	public XViewPager viewPager;

	private PushMsgReceiver pushMsgReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so only the screen in front receives
		// pushes.
		pushMsgReceiver = new PushMsgReceiver(this);
		IntentFilter filter = new IntentFilter(ACTION_PUSH);
		// From Android 13 a receiver for non-system broadcasts must declare whether it is
		// exported. RECEIVER_EXPORTED lets broadcasts from other apps reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(pushMsgReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(pushMsgReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		// The null check means a pause with no matching registration does not unregister twice.
		if (pushMsgReceiver != null) {
			unregisterReceiver(pushMsgReceiver);
			pushMsgReceiver = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		AppManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	public XViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * Day mode unless the "user_guide" preference sp_t_mode is 1 (night).
	 */
	public boolean isDay() {
		// Any value other than 1, including the default 0 when unset, means day.
		return getSharedPreferences("user_guide", MODE_PRIVATE).getInt("sp_t_mode", 0) != 1;
	}

	/**
	 * Opens an article; a topic article (type 2) opens its topic instead.
	 */
	public void toNewsDo(Article article) {
		Intent intent;
		// Type 2 passes the topic id and name; every other type passes the article id and the ad
		// flag.
		if (article.getType() == 2) {
			intent = new Intent(this, TopActivity.class);
			intent.putExtra("topId", article.getTopicId());
			intent.putExtra("topName", article.getTopicName());
		} else {
			intent = new Intent(this, ArticleDetailActivity.class);
			intent.putExtra(ArticleDetailActivity.ARG_ARTICLE_ID, article.getArticleId());
			intent.putExtra(ArticleDetailActivity.ARG_ISAD, article.isAd());
		}
		startActivity(intent);
	}

	/**
	 * Opens a book entry as an article.
	 */
	public void toNewsDo(BookBean book) {
		// Only the book's article id is carried over to the new Article.
		toNewsDo(new Article(book.getArticleId()));
	}
}
