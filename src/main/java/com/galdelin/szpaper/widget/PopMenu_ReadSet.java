/*
 * Popup with three seek bars for speed, volume and pitch, read from and written back to a private
 * preferences file as decimal strings. Each bar's label mirrors its progress. The saved values are
 * loaded in the constructor after the listeners are attached, so the labels show them from the
 * start. On every close, the three values are committed and an intent broadcast lets other
 * components reload them. show() sizes the window to cover the screen from the top down to the
 * anchor view.
 */
package com.galdelin.szpaper.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdelin.szpaper.R;

public class PopMenu_ReadSet{
    private PopupWindow popWindow;
    private Context context;

    private TextView tv_speed,tv_vol,tv_pitch;
    private SeekBar sb_speed,sb_vol,sb_pitch;

    private SharedPreferences sp;
    public PopMenu_ReadSet(final Context context) {
        this.context = context;
        // Values are stored as strings, not ints, and are parsed back with Integer.valueOf.
        sp = context.getSharedPreferences("ifly_set", Context.MODE_PRIVATE);
        View view = LayoutInflater.from(context).inflate(R.layout.l_popwin_readset, null);

        popWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popWindow.setAnimationStyle(R.style.popwinAnimation);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        // A tap on the root view closes the popup. Taps the seek bars consume do not reach it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        sb_speed = (SeekBar)view.findViewById(R.id.l_popwin_readset_speed);
        tv_speed = (TextView) view.findViewById(R.id.l_popwin_readset_speed_txt);
        sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for the setProgress calls below, but only when the value differs from
                // the bar's current progress. A stored value equal to it leaves the label as
                // inflated.
                tv_speed.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sb_vol = (SeekBar)view.findViewById(R.id.l_popwin_readset_vol);
        tv_vol = (TextView) view.findViewById(R.id.l_popwin_readset_vol_txt);
        sb_vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_vol.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sb_pitch = (SeekBar)view.findViewById(R.id.l_popwin_readset_pitch);
        tv_pitch = (TextView) view.findViewById(R.id.l_popwin_readset_pitch_txt);
        sb_pitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_pitch.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Each default is "50" when the key is missing. A stored string that is not an integer
        // makes Integer.valueOf throw NumberFormatException.
        sb_speed.setProgress(Integer.valueOf(sp.getString("speed_preference", "50")));
        sb_vol.setProgress(Integer.valueOf(sp.getString("volume_preference", "50")));
        sb_pitch.setProgress(Integer.valueOf(sp.getString("pitch_preference", "50")));
        // Set once here, unlike the other menus, which set these on each show().
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // commit() writes synchronously, so the values are saved before the broadcast
                // below is sent.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("speed_preference", String.valueOf(sb_speed.getProgress()));
                editor.putString("volume_preference", String.valueOf(sb_vol.getProgress()));
                editor.putString("pitch_preference", String.valueOf(sb_pitch.getProgress()));
                editor.commit();
                // Receivers of this action can re-read the preferences just saved.
                context.sendBroadcast(new Intent("com.galdelin.szpaper.read.ifly"));
            }
        });
    }
    public void show(View view){
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // The height is the anchor's y on screen, e.g. an anchor at y = 1500 gives a 1500px popup.
        // At Gravity.TOP it covers everything above the anchor.
        popWindow.setHeight(loc[1]);

        popWindow.showAtLocation(view, Gravity.TOP, 0, 0);
        popWindow.update();
    }
    public void dismiss(){
        if(popWindow.isShowing()){
            popWindow.dismiss();
        }
    }


}
