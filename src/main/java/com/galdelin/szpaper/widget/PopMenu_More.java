/*
 * Popup menu with a to-read toggle, a note entry and a font entry, shown below an anchor view.
 * Taps come back through onClick and go to the host's OnPopWinItemClickListener. The two to-read
 * cases leave the menu open. The note and font cases close it first. Every close, however it
 * happens, also calls the host's dismiss().
 */
package com.galdelin.szpaper.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.galdelin.szpaper.R;

public class PopMenu_More implements View.OnClickListener{
    private PopupWindow popWindow;
    private Context context;
    private OnPopWinItemClickListener listener;

    /**
     * Its checked state is the value passed to toRead.
     */
    private ToggleButton b_toRead;
    public PopMenu_More(final Context context, OnPopWinItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.l_popwin_more, null);

        popWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popWindow.setHeight(context.getResources().getDimensionPixelSize(R.dimen.popwin_height));
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.setAnimationStyle(R.style.popwinAnimation);

        View l_toread = view.findViewById(R.id.l_popwin_more_toread_l);
        b_toRead = (ToggleButton) view.findViewById(R.id.l_popwin_more_toread);
        // Both the row and the toggle inside it use this click handler, so one setting is reached
        // through two ids.
        l_toread.setOnClickListener(this);
        b_toRead.setOnClickListener(this);

        View l_note = view.findViewById(R.id.l_popwin_more_note_l);
        l_note.setOnClickListener(this);

        View l_fontset = view.findViewById(R.id.l_popwin_more_font_l);
        l_fontset.setOnClickListener(this);
    }
    public void show(View view){
        popWindow.showAsDropDown(view, 0, 0);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on any close: outside touch, back key or dismiss().
                listener.dismiss();
            }
        });
        popWindow.update();
    }
    public void dismiss(){
        if(popWindow.isShowing()){
            popWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.l_popwin_more_toread_l:
                // A row tap flips the toggle by hand and reports the new state, e.g. unchecked
                // becomes true.
                b_toRead.setChecked(!b_toRead.isChecked());
                listener.toRead(b_toRead.isChecked());
                break;
            // A tap on the toggle itself has already flipped it, so the state is only reported.
            case R.id.l_popwin_more_toread:
                listener.toRead(b_toRead.isChecked());
                break;
            case R.id.l_popwin_more_note_l:
                dismiss();
                listener.note();
                break;
            case R.id.l_popwin_more_font_l:
                dismiss();
                listener.fontSet();
                break;
        }
    }

    /**
     * setChecked fires no click listener, so the host's toRead is not called back.
     */
    public void setIsCollect(){

        b_toRead.setChecked(true);
    }
}
