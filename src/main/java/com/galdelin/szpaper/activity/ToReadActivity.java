package com.galdelin.szpaper.activity;

import android.os.Bundle;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.fragment.AttributeListFragment;

/**
 * 稍后阅读: hosts AttributeListFragment on the read-later list. Its theme keeps the action bar,
 * which carries the fragment's play/stop menu for ReadService.
 */
public class ToReadActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_toread);
        setTitle(R.string.nav_toread);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The fragment takes its list type from ARG_TYPE; TYPE_TOREAD selects the read-later
            // list.
            args.putInt(AttributeListFragment.ARG_TYPE, AttributeListFragment.TYPE_TOREAD);
            AttributeListFragment fragment = new AttributeListFragment();
            fragment.setArguments(args);
            // Added into the empty container, which only a fresh start has.
            getSupportFragmentManager().beginTransaction().add(R.id.a_toread_content, fragment).commit();
        }
    }
}
