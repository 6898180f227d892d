/*
 * Shrinks its own text size so the text fits the view, starting from a capped maximum and stepping
 * down one pixel at a time toward a fixed minimum. The caps are set once at construction from the
 * inflated text size, and refitText runs again whenever the text changes or the view's size
 * changes. Sizes are measured on a private copy of the view's paint, and only the chosen size is
 * applied to the view.
 */
package com.galdelin.szpaper.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class CTextView extends TextView {
    /**
     * Both bounds are in pixels, since they are compared with getTextSize() and applied through
     * COMPLEX_UNIT_PX.
     */
    private static float DEFAULT_MIN_TEXT_SIZE = 14;
    private static float DEFAULT_MAX_TEXT_SIZE = 22;
    private Paint testPaint;
    private float maxTextSize;// 最大字号
    private float minTextSize;// 最小字号

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    private void initialise() {
        testPaint = new Paint();
        // Measuring on a copy keeps trial sizes off the view's own paint until the final size is
        // set.
        testPaint.set(this.getPaint());
        maxTextSize = getTextSize();
        // Example: an inflated size of 36 or of 12 becomes 22, while 18 is kept as the starting
        // size.
        if(maxTextSize <= DEFAULT_MIN_TEXT_SIZE || maxTextSize > DEFAULT_MAX_TEXT_SIZE){
            maxTextSize = DEFAULT_MAX_TEXT_SIZE;
        }
        minTextSize = DEFAULT_MIN_TEXT_SIZE;
    }

    private void refitText(String text, int textWidth, int textHeight) {
        if (textWidth > 0) {
            int availableWidth = textWidth - this.getPaddingLeft()
                    - this.getPaddingRight();
            int availaleHeight = textHeight - this.getPaddingTop()
                    - this.getPaddingBottom();
            float trySize = maxTextSize;
            testPaint.setTextSize(trySize);// 最大值开始
            float txtWidth=testPaint.measureText(text);
            // Estimated wrap count, e.g. text 600px wide in 250px of room gives ceil(2.4) = 3
            // lines.
            int lines = (int) Math.ceil(txtWidth / availableWidth);
            // Font metrics are read once at the starting size, so the line height used inside the
            // loop stays that of maxTextSize.
            Paint.FontMetrics fm = testPaint.getFontMetrics();
            float baseLine = fm.descent - fm.ascent;
            float txtHeight = lines * baseLine + (lines - 1) * fm.leading;
            // Shrinks only while the text is wider than one line and the estimated block still
            // fits the height; reaching minTextSize stops the loop at that size.
            while ((trySize > minTextSize) && (txtWidth > availableWidth)
                    && (txtHeight <= availaleHeight)) {
                trySize -= 1;
                if (trySize <= minTextSize) {
                    trySize = minTextSize;
                    break;
                }
                testPaint.setTextSize(trySize);
                txtWidth=testPaint.measureText(text);
                lines = (int) Math.ceil(txtWidth / availableWidth);
                txtHeight = lines * baseLine + (lines - 1) * fm.leading;
            }
            // If the loop never ran, this applies maxTextSize.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Before layout getWidth() is 0, and the textWidth > 0 guard then skips fitting.
        refitText(text.toString(), this.getWidth(), this.getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Refits only when width and height both differ from before.
        if (w != oldw && h != oldh) {
            refitText(this.getText().toString(), w, h);
        }
    }
}
