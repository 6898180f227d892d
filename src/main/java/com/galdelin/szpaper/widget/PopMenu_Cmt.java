/*
 * Shows a fixed-height popup inflated from a layout, dropped down below an anchor view. The window
 * is built in the constructor, shown by show() and hidden by dismiss(). It keeps no listener, so
 * closing it notifies nobody.
 */
package com.galdelin.szpaper.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.galdelin.szpaper.R;

public class PopMenu_Cmt implements View.OnClickListener{
    public interface OnItemClickListener{
        void fav(boolean isFav);
        void note();
        void dismiss();
        void toRead(boolean isToRead);
        void fontSet();
    }

    private PopupWindow popWindow;
    private Context context;

    public PopMenu_Cmt(Context context){
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.l_popwin_cmt, null);
        // Built focusable at full width, and the height is then replaced by a dimension resource.
        popWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popWindow.setHeight(context.getResources().getDimensionPixelSize(R.dimen.popwin_height_share));
        // PopupWindow needs a non-null background before it will close on an outside touch or the
        // back key.
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.setAnimationStyle(R.style.popwinAnimation);
    }
    public void show(View view){
        // Focusable and outside-touchable are set after showing, so update() at the end pushes
        // them to the window already on screen.
        popWindow.showAsDropDown(view, 0, 0);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        popWindow.update();
    }
    public void dismiss(){
        // Guarded so calling dismiss() on a hidden window does nothing.
        if(popWindow.isShowing()){
            popWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }
}
