/*
 * Dialog with a custom theme and layout showing a message line, centered on screen. It closes
 * itself as soon as its window loses focus.
 */
package com.galdelin.szpaper.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.galdelin.szpaper.R;

public class XProgressDialog extends Dialog{
    private TextView tv_msg;
    public XProgressDialog(Context context) {
        // A null message keeps the text the layout was inflated with.
        this(context, null);
    }
    public XProgressDialog(Context context,String msg){
        this(context, R.style.CustomProgressDialog,msg);
    }
    public XProgressDialog(Context context, int theme,String msg) {
        super(context, theme);
        this.setContentView(R.layout.l_progressdialog);
        // Sets the gravity on the window's layout params directly, so the dialog stays centered.
        this.getWindow().getAttributes().gravity= Gravity.CENTER;
        tv_msg = (TextView) findViewById(R.id.l_pdialog_txt);
        if(!TextUtils.isEmpty(msg)){
            tv_msg.setText(msg);
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Any loss of focus, such as another window coming in front, closes the dialog.
        if (!hasFocus) {
            dismiss();
        }
    }

    public void setMsg(String msg){
        // Unlike the constructor, this sets the text without an emptiness check.
        tv_msg.setText(msg);
    }
}
