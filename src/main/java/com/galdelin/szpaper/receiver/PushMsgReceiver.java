/*
 * Turns a push-message broadcast into a dialog on the activity given at construction. The type of
 * the PushMsg carried in the intent picks the dialog: an update offer that starts UpdateService
 * with the url, a plain notice, an article link that opens ArticleDetailActivity, or a web link
 * that opens WebViewActivity. Each of these types first checks its required fields and returns
 * silently, with no dialog, when one is empty. Every dialog that is shown also gets an ignore
 * button that only dismisses it.
 */
package com.galdelin.szpaper.receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.activity.ArticleDetailActivity;
import com.galdelin.szpaper.activity.WebViewActivity;
import com.galdelin.szpaper.entity.PushMsg;
import com.galdelin.szpaper.serv.UpdateService;

public class PushMsgReceiver extends BroadcastReceiver {

	/**
	 * Serves as the dialog's context and also starts the follow-up service or activity, so it must
	 * still be alive when a broadcast arrives.
	 */
	private Activity activity;

	public PushMsgReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only this action is handled; any other intent reaching the receiver does nothing.
		if ("com.galdelin.szpaper.message.push".equals(intent.getAction())) {
			final PushMsg msg = (PushMsg) intent.getSerializableExtra("pushMsg");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
			switch (msg.getType()) {
			case 1:
				if (TextUtils.isEmpty(msg.getMessage()) || TextUtils.isEmpty(msg.getUrl())) {
					return;
				}

				builder.setTitle(R.string.pushmsg_update_title).setMessage(msg.getMessage()).setPositiveButton(R.string.pushmsg_update, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(activity, UpdateService.class);
						intent.putExtra("update_url", msg.getUrl());
						activity.startService(intent);
					}
				});
				break;
			case 3:
				if (TextUtils.isEmpty(msg.getMessage()) || TextUtils.isEmpty(msg.getTitle())) {
					return;
				}

				builder.setTitle(msg.getTitle()).setMessage(msg.getMessage()).setPositiveButton(R.string.pushmsg_receive, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				break;
			case 4:
				// Article ids must be positive; zero or below returns before any dialog is built.
				if (msg.getArtid() <= 0 || TextUtils.isEmpty(msg.getTitle()) || TextUtils.isEmpty(msg.getMessage())) {
					return;
				}

				builder.setTitle(msg.getTitle()).setMessage(msg.getMessage()).setPositiveButton(R.string.pushmsg_view, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(activity, ArticleDetailActivity.class);
						intent.putExtra("article_id", msg.getArtid());
						activity.startActivity(intent);
					}
				});
				break;
			case 5:
				if (TextUtils.isEmpty(msg.getTitle()) || TextUtils.isEmpty(msg.getUrl())) {
					return;
				}

				// Unlike the other types, the message text is not checked here, so a web link may
				// show with an empty body.
				builder.setTitle(msg.getTitle()).setMessage(msg.getMessage()).setPositiveButton(R.string.pushmsg_view, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(activity, WebViewActivity.class);
						intent.putExtra("url", msg.getUrl());
						activity.startActivity(intent);
					}
				});
				break;
			default:
				break;
			}
			builder.setNegativeButton(R.string.pushmsg_ignore, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
