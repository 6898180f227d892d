package com.galdelin.szpaper.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Note;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Shows one article's header and the list of notes attached to it. Each note can be played or
 * deleted.
 */
public class NoteDetailActivity extends BaseActivity implements View.OnClickListener{
	
	private long aid;
	
	private TextView title;
	private TextView time;
	private TextView summary;
	
	private ListView listView;
	private NoteDetailAdapter adapter;
	
	private List<Note> notes;
	
	public static final String ARG_AID = "articleid";
	/**
	 * Shared formatter for the article time and the note times. It is only used from the main
	 * thread.
	 */
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_notedetail);
		// Without the extra, aid is -1, and the article and notes are then looked up with -1.
		aid = getIntent().getLongExtra(ARG_AID, -1);
		initView();
		initData();
	}
	
	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.l_title_name);
		ImageButton btn_back = (ImageButton) findViewById(R.id.l_tltle_back);
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.l_tltle_back_rl);
		
		tv_title.setText("我的笔记");
		
		btn_back.setOnClickListener(this);
		rl_back.setOnClickListener(this);
		
		title = (TextView) findViewById(R.id.a_notedetail_title);
		time = (TextView) findViewById(R.id.a_notedetail_time);
		summary = (TextView) findViewById(R.id.a_notedetail_summary);
		listView = (ListView) findViewById(R.id.a_notedetail_lv);
		
		View ll_art = findViewById(R.id.a_notedetail_article_ll);
		ll_art.setOnClickListener(this);
		
	}
	
	private void initData() {
		Article article = DBDataHelper.getInstance().getArticle(aid);
		// A missing article leaves the header fields unset, but its notes are still listed.
		if (article != null) {
			title.setText(article.getTitle());
			time.setText(SDF.format(article.getTime()));
			summary.setText(article.getSummary());
		}
		
		notes = DBDataHelper.getInstance().getNotes(aid);
		adapter = new NoteDetailAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.a_notedetail_article_ll:
			Intent intent = new Intent(this, ArticleDetailActivity.class);
			intent.putExtra(ArticleDetailActivity.ARG_ARTICLE_ID, aid);
			startActivity(intent);
			break;
			
		case R.id.l_tltle_back_rl:
		case R.id.l_tltle_back:
			finish();
			break;

		default:
			break;
		}
		
	}
	
	
	class NoteDetailAdapter extends BaseAdapter{

		public int getCount() {
			// A null notes list is treated as empty.
			return notes != null ? notes.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return notes != null ? notes.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = LayoutInflater.from(NoteDetailActivity.this).inflate(R.layout.list_item_notedetail, null);
			}
			NoteDetailViewHolder holder;
			// A recycled row keeps its holder in the view's tag. A row without one gets a new
			// holder filled from its child views.
			Object tag = convertView.getTag();
			if (tag!=null && tag instanceof NoteDetailViewHolder) {
				holder = (NoteDetailViewHolder) tag;
			}else{
				holder =null;
			}
			
			if(holder==null){
				holder = new NoteDetailViewHolder();
				convertView.setTag(holder);
				holder.time = (TextView) convertView.findViewById(R.id.li_notedetail_time);
				holder.content = (TextView) convertView.findViewById(R.id.li_notedetail_content);
				holder.length = (TextView) convertView.findViewById(R.id.li_notedetail_length);
				holder.status = (ImageView) convertView.findViewById(R.id.li_notedetail_status);
				holder.voice = convertView.findViewById(R.id.li_notedetail_voice_rl);
				holder.del = (Button) convertView.findViewById(R.id.delete);
			}
			
			final NoteDetailViewHolder fholder = holder;
			fholder.time.setText(SDF.format(notes.get(position).getTime()));
			// type 1 is a text note, anything else is a voice recording
			if(notes.get(position).getType()==1){
				fholder.voice.setVisibility(View.GONE);
				fholder.content.setVisibility(View.VISIBLE);
				fholder.content.setText(notes.get(position).getContent());
			}else {
				fholder.voice.setVisibility(View.VISIBLE);
				fholder.content.setVisibility(View.GONE);
				// The note length is formatted as a minutes:seconds time. For example, 75000 gives
				// "01:15".
				long length = notes.get(position).getLength();
				fholder.length.setText(String.format("%02d:%02d", length / 60000, length / 1000 % 60));
				fholder.voice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The voice row is disabled while playing so that repeated taps do not
						// start overlapping players. It is re-enabled on completion, or at once if
						// setup throws.
						fholder.voice.setEnabled(false);
						MediaPlayer mediaPlayer = new MediaPlayer();
						try {
							mediaPlayer.setDataSource(notes.get(position).getFileName());
							mediaPlayer.prepare();
							mediaPlayer.start();
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mp.release();
									fholder.voice.setEnabled(true);
								}
							});
						} catch (Exception e) {
							mediaPlayer.release();
							fholder.voice.setEnabled(true);
						}
					}
				});
			}
			
			fholder.del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes the database row first, then the list entry at the same position,
					// then refreshes the list. position is the value captured when this row was
					// bound.
					DBDataHelper.getInstance().deleteNote(notes.get(position).getId());
					notes.remove(position);
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
		
		class NoteDetailViewHolder{
			TextView content;
			TextView time;
			ImageView status;
			View voice;
			TextView length;
			Button del;
		}
	}
}
