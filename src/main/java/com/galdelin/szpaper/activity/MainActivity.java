package com.galdelin.szpaper.activity;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.AppManager;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.entity.ScroreInfo;
import com.galdelin.szpaper.entity.Source;
import com.galdelin.szpaper.fragment.ArticlePagerFragment;
import com.galdelin.szpaper.fragment.MenuFragment;
import com.galdelin.szpaper.fragment.SubscribeFragment;
import com.galdelin.szpaper.receiver.NetstateReceiver;
import com.galdelin.szpaper.util.FirstScore;
import com.galdelin.szpaper.util.GetScore;
import com.galdelin.szpaper.util.PopShare;
import com.galdelin.szpaper.util.ReadUtil;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;
import com.galdelin.szpaper.widget.SlidingMenu;
import com.galdelin.szpaper.widget.XViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;

/**
 * Hosts the channel pager, the sliding menu and the five channel radio buttons, and walks the
 * current channel's articles one by one through toNext().
 */
public class MainActivity extends BaseActivity implements
		SubscribeFragment.OnChannelSrcClickListener, MenuFragment.OnLeftMenuClickListener,View.OnClickListener,ReadUtil.NextLinstener {

	public SlidingMenu					slidingMenu;

	private ImageButton					a_score;
	
	private List<Channel>				channels;

	private MainPagerAdapter			adapter;

	public MenuFragment					menuFragment;
	
	
	private RadioGroup rg1;	
	
	/**
	 * Radio button ids in page order. Page n checks rbs[n]; a page past the fifth leaves the fifth
	 * checked.
	 */
	int[] rbs = {R.id.near_r1,R.id.near_r2,R.id.near_r3,R.id.near_r4,R.id.near_r5};
	
	/**
	 * Set by the first back press and cleared 2000 ms later. A second press while it is still set
	 * exits the app.
	 */
	private boolean isExit=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_main);
		
		// The menu fragment is added before the other init steps so it is already queued when the
		// pager and the push setup run.
		slidingMenu = (SlidingMenu) findViewById(R.id.id_menu);
		FragmentManager fm = getSupportFragmentManager();
		menuFragment = new MenuFragment();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.fl_content, menuFragment);
		transaction.commit();
		
		// initView must run before initData, because initData uses viewPager and rg1, which are
		// looked up here.
		initView();
		initPush();
		initData();
		initDay();
		
		// The share and score popups are deferred by 1500 ms so they open after the first layout
		// pass. They run on the activity's handler, on the main thread.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				new PopShare(MainActivity.this, 50, null);
				new FirstScore(MainActivity.this, 50, null);
			}
		}, 1500);
		
	}
	
	/**
	 * Starts the score fetch and, 500 ms later, the summary task. The delay gives GetScore a head
	 * start before GetTopRunnable reads the score from XApp.
	 */
	private void initDay() {
		SharedPreferences sp = getSharedPreferences("user_guide", MODE_PRIVATE);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		int date = Integer.parseInt(sdf.format(new Date()));
		int t_date = sp.getInt("sp_t_date", 0);
			ThreadUtils.execute(new GetScore(this, 1, 0));
			new Thread(){
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ThreadUtils.execute(new GetTopRunnable());
				};
			}.start();
	}
	
	private void initPush() {
		// Push registration uses the "api_key" meta-data value from the manifest.
		PushManager.startWork(getApplicationContext(), 0,
				Util.getMetaValue(this, "api_key"));
		// 通知栏自定义样式
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				getApplicationContext(), R.layout.l_notification_custom_builder,
				R.id.notification_icon, R.id.notification_title, R.id.notification_text);
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(R.drawable.notification_icon);
		// Registers the builder under id 1.
		PushManager.setNotificationBuilder(this, 1, cBuilder);
	}

	private void initView() {
		a_score = (ImageButton) findViewById(R.id.a_score);
		View v_idx = findViewById(R.id.l_tltle_index_rl);
		ImageButton btn_idx = (ImageButton) findViewById(R.id.l_tltle_index);
		v_idx.setOnClickListener(this);
		btn_idx.setOnClickListener(this);
		a_score.setOnClickListener(this);
		
		
		viewPager = (XViewPager) findViewById(R.id.a_main_viewpager);
		
		
		rg1 = (RadioGroup) findViewById(R.id.rg1);
		rg1.setOnCheckedChangeListener(listener);
	}

	private void initData() {
		channels = DBDataHelper.getInstance().getSelectChannels();

		List<ArticlePagerFragment> artList = new ArrayList<ArticlePagerFragment>();
		for (int i = 0; i < channels.size(); i++) {
			artList.add(new ArticlePagerFragment(channels.get(i).getId()));
		}
		
		adapter = new MainPagerAdapter(getSupportFragmentManager(), artList);
		viewPager.setAdapter(adapter);
		// Keeps up to five pages alive on each side of the current one, so switching between the
		// channels does not recreate their fragments.
		viewPager.setOffscreenPageLimit(5);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Switching to a page while offline shows the no-network notice, but the page
				// still switches.
				if (!NetstateReceiver.NET_STATUS) {
					Util.showTestNoNet(MainActivity.this);
				}
				// Keeps the radio group and the sliding menu in step with the swiped page. The
				// radio listener then calls setCurrentItem on the page that is already shown.
				if (position < rbs.length) rg1.check(rbs[position]);
				slidingMenu.setIndex(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		final XViewPager.TransitionEffect[] effects = {XViewPager.TransitionEffect.Accordion, XViewPager.TransitionEffect.CubeOut, XViewPager.TransitionEffect.FlipHorizontal
				, XViewPager.TransitionEffect.FlipVertical, XViewPager.TransitionEffect.RotateDown, XViewPager.TransitionEffect.RotateUp, XViewPager.TransitionEffect.Standard, XViewPager.TransitionEffect.Tablet
				, XViewPager.TransitionEffect.ZoomIn};
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		slidingMenu.onResume();
	}

	@Override
	public void onSrcClick(Channel channel, Source source) {
		Intent intent = new Intent(this, SourceDetailActivity.class);
		intent.putExtra("channel_id", channel.getId());
		intent.putExtra(ArticleDetailActivity.ARG_CHANNEL_NAME, channel.getName());
		intent.putExtra("source_id", source.getId());
		intent.putExtra("source_name", source.getName());
		startActivity(intent);
	}

	@Override
	public void onLeftMenuClick(int position) {
	}

	/**
	 * The back key is always consumed here and routed to the double-press exit. Other keys go to
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			exit() ;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * 退出应用
	 */
	public void exit() {
		if (!isExit) {
			isExit = true;
			Util.showTextS(this, "再按一次返回键退出", true);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			AppManager.getInstance().AppExit(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.l_tltle_index_rl:
		case R.id.l_tltle_index:
			slidingMenu.toggle();
			break;
		case R.id.a_score://跳转网页商城
			WebViewActivity.toShop(this);
			break;

		default:
			break;
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	/**
	 * Pages are the prebuilt fragments in list, one per selected channel, in the same order as
	 * channels.
	 */
	class MainPagerAdapter extends FragmentStatePagerAdapter {
		
		private List<ArticlePagerFragment> list;
		FragmentManager fm;
		FragmentTransaction mCurTransaction;
		ArticlePagerFragment mCurrentPrimaryItem;

		public MainPagerAdapter(FragmentManager fm,
				List<ArticlePagerFragment> list) {
			super(fm);
			this.list = list;
		}

		public CharSequence getPageTitle(int position) {
			return channels.get(position).getName();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}
		
		/**
		 * Looks up an existing fragment by its tag and attaches it. If none is found, the prebuilt
		 * fragment is added under that tag. Only fragments other than the primary item get their
		 * menu hidden.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			if (mCurTransaction == null) {
	            mCurTransaction = fm.beginTransaction();
	        }
	        
	        final String name = makeFragmentName(container.getId(), position);
	        Fragment fragment = fm.findFragmentByTag(name);
	        if(fragment != null){
	            mCurTransaction.attach(fragment);
	        }else{
	            fragment = getItem(position);
	            mCurTransaction.add(container.getId(), fragment, makeFragmentName(container.getId(), position));
	        }
	        
	        if (fragment != mCurrentPrimaryItem){
	            fragment.setMenuVisibility(false);
	        }
			return fragment;
		}
		
		@Override
		public void setPrimaryItem(android.view.ViewGroup container, int position, Object object) {
			ArticlePagerFragment fragment = (ArticlePagerFragment) object;
			if(mCurrentPrimaryItem != fragment){
				// r7's FragmentStatePagerAdapter never tells a page that it is shown; the page's first load waits for it.
				if (mCurrentPrimaryItem != null) mCurrentPrimaryItem.setUserVisibleHint(false);
				fragment.setUserVisibleHint(true);
				mCurrentPrimaryItem = fragment;
			}
		}
	    
	    /**
	     * Builds a tag like "android:switcher:<viewId>:<index>". For example, view id 100 and
	     * index 2 give "android:switcher:100:2". The same tag must be used for lookup and for add.
	     */
	    private String makeFragmentName(int viewId, int index) {
	        return "android:switcher:" + viewId + ":" + index;
	    }
		
	}
	
	/**
	 * Runs off the main thread. When XApp has score info, it shows the score and the unfinished
	 * count, then stores today's date under "sp_t_date" as an 8-digit yyyyMMdd int.
	 */
	private class GetTopRunnable implements Runnable{

		@Override
		public void run() {
			final ScroreInfo score = ((XApp) getApplication()).getScoreInfo();
			if (score != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Util.showTextMid_Default(MainActivity.this, String.format(getResources().getString(R.string.user_notfinish), score.getScore(),score.getNotFinish()));
						SharedPreferences sp = getSharedPreferences("user_guide", MODE_PRIVATE);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						int date = Integer.parseInt(sdf.format(new Date()));
						sp.edit().putInt("sp_t_date", date).commit();
					}
				});
			}
		}

	}
	
	
	/**
	 * Position within the current channel's article list of the article being played. It only ever
	 * grows.
	 */
	int playIndex = 0;
	

	@Override
	public void toNext() {
		playIndex++;
		new GetPlayRunnable().execute();
	}
	
	/**
	 * Returns the fragment of the page currently shown.
	 */
	public ArticlePagerFragment getFragment(){
		return (ArticlePagerFragment) adapter.getItem(viewPager.getCurrentItem());
	}
	
	/**
	 * Never returns null. A fragment with no articles yields an empty list.
	 */
	public List<Article> getArts(){
		List<Article> arts = getFragment().getArticles();
		if(arts==null)
			arts = new ArrayList<Article>();
		return arts;
	}
	
	/**
	 * Loads the article at playIndex from the current page. Ads, articles with blank content, and
	 * articles whose HTML reduces to blank text are skipped by calling toNext() again. A null
	 * result also advances while the index is within the list; past its end, playing stops.
	 */
	class GetPlayRunnable extends AsyncTask<Long, Integer, Article> {
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Article doInBackground(Long... params) {
			if (playIndex>=getArts().size()) {
				return null;
			} else {
				return ((XApp) getApplication())
						.getArticle(getArts().get(playIndex)
								.getArticleId());
			}
		}

		@Override
		protected void onPostExecute(Article article) {
			if (article!=null) {
				if(article.isAd()){
					toNext();
				}else{
					String content = article.getContent();
					if(StringUtil.isBlank(content)){
						toNext();
					}else{
						String text = Jsoup.parse(content).text();
						if(StringUtil.isBlank(text)){
							toNext();
						}
					}
				}
			}else if (playIndex < getArts().size()) {
				toNext();
			}
			
		}

	}
	
/**
 * Maps each radio button to its page index, 0 to 4, the reverse of rbs.
 */
private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.near_r1:
				viewPager.setCurrentItem(0);
				break;
			case R.id.near_r2:
				viewPager.setCurrentItem(1);
				break;
			case R.id.near_r3:
				viewPager.setCurrentItem(2);
				break;
			case R.id.near_r4:
				viewPager.setCurrentItem(3);
				break;
			case R.id.near_r5:
				viewPager.setCurrentItem(4);
				break;
			default:
				break;
			}
		}
	};
	
	Handler handler = new Handler();
	
}
