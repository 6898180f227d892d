/*
 * Menu screen with no logic of its own beyond routing clicks on its rows to the history,
 * favorites, read-later, notes and offline screens, or closing on back.
 */
package com.galdelin.szpaper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_item);
    }

    /**
     * Both list rows open ViewHistoryActivity; only the actionType extra differs (1 or 5). That
     * screen picks its title and empty-state image from this value.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_his:
                startActivity(new Intent(this, ViewHistoryActivity.class).putExtra("actionType", 1));
                break;
            case R.id.ll_fav:
                startActivity(new Intent(this, ViewHistoryActivity.class).putExtra("actionType", 5));
                break;
            case R.id.ll_later:
                startActivity(new Intent(this, ToReadActivity.class));
                break;
            case R.id.ll_note:
                startActivity(new Intent(this, NoteListActivity.class));
                break;
            case R.id.ll_unline:
                startActivity(new Intent(this, OfflineActivity.class));
                break;
            case R.id.a_score_back:
                finish();
                break;
        }
    }
}
