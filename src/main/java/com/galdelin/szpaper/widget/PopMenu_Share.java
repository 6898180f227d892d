/*
 * Share popup with six target rows, shown below an anchor view. Each row tap is mapped by view id
 * to the matching share_* callback on the host's listener, and the menu then closes. Closing
 * through a tap, an outside touch or the back key also calls the listener's dismiss(), so the host
 * learns of every close.
 */
package com.galdelin.szpaper.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.galdelin.szpaper.R;

public class PopMenu_Share implements View.OnClickListener{

    private PopupWindow popWindow;
    private Context context;
    private OnPopWinItemClickListener listener;

    /**
     * The six tappable rows, one per share target, all handled by this class's onClick.
     */
    private View wxall,wxfriend,sina,qq,qqzone,email;

    public PopMenu_Share(Context context, OnPopWinItemClickListener listener){
        this.context = context;
        this.listener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.l_popwin_share, null);
        popWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        // Full width, with the height taken from a dimension resource.
        popWindow.setHeight(context.getResources().getDimensionPixelSize(R.dimen.popwin_height_share));
        // The background is needed for closing on an outside touch or the back key.
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.setAnimationStyle(R.style.popwinAnimation);
        wxall = view.findViewById(R.id.l_popwin_share_wxall_l);
        wxfriend = view.findViewById(R.id.l_popwin_share_wxfriend_l);
        sina = view.findViewById(R.id.l_popwin_share_sina_l);
        qq = view.findViewById(R.id.l_popwin_share_qq_l);
        qqzone = view.findViewById(R.id.l_popwin_share_qqzone_l);
        email = view.findViewById(R.id.l_popwin_share_email_l);
        wxall.setOnClickListener(this);
        wxfriend.setOnClickListener(this);
        sina.setOnClickListener(this);
        qq.setOnClickListener(this);
        qqzone.setOnClickListener(this);
        email.setOnClickListener(this);
    }
    public void show(View view){
        popWindow.showAsDropDown(view, 0, 0);
        // Set after showing, so update() below applies them to the visible window.
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Reports every close to the host, including the one that follows a share tap.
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
        // The switch selects the callback by id. An id not listed calls nothing but still closes
        // the menu.
        switch (id){
            case R.id.l_popwin_share_wxall_l:
                listener.share_wxall();
                break;
            case R.id.l_popwin_share_wxfriend_l:
                listener.share_wxfriend();
                break;
            case R.id.l_popwin_share_sina_l:
                listener.share_sina();
                break;
            case R.id.l_popwin_share_qq_l:
                listener.share_qq();
                break;
            case R.id.l_popwin_share_qqzone_l:
                listener.share_qqzone();
                break;
            case R.id.l_popwin_share_email_l:
                listener.share_email();
                break;
        }
        // The share callback runs while the window is still showing, and closing afterward leads
        // to listener.dismiss().
        dismiss();
    }
}
