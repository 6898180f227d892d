/*
 * Checks ScoreActivity after its data arrives: the task rows with progress and remaining count,
 * the total text built from the current score, the share popup, and the shop button that opens
 * WebViewActivity.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScoreActivityTest extends AppTestBase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Tasks (1205) with their progress, the total the menu fetched (1209), the share prompt and the shop button. */
    @Test
    public void showsTasksTotalPromptAndOpensTheShop() throws Exception {
        // Read before the screen opens so the total text can be compared against it.
        int score = app.getScoreInfo().getScore();
        ScoreActivity activity = Robolectric.buildActivity(ScoreActivity.class).setup().get();
        View content = activity.findViewById(R.id.ll_context);
        // Content only becomes visible once the fetch answers, and the empty view is then gone.
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.v_empty).getVisibility());

        ListView list = activity.findViewById(R.id.a_score_lv);
        // Nine tasks plus one more row at position 0, which is why the first task is read at
        // position 1.
        assertEquals(9 + 1, list.getAdapter().getCount());
        View read = list.getAdapter().getView(1, null, list);
        assertEquals("阅读新闻", text(read, R.id.score_task));
        assertEquals("10次/天,1积分/次", text(read, R.id.score_time));
        assertEquals("0%", text(read, R.id.tv_pb));
        assertEquals("还差10次", text(read, R.id.tv_add));
        assertEquals("现在已拥有 " + score + "积分，登录后才能累计积分噢", text(activity.getWindow().getDecorView(), R.id.tv_total));

        // The popup appears after the data loads, so the test waits for it.
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(app.getString(R.string.pop_share_54),
                text(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.pop_share_text));

        activity.findViewById(R.id.btn_u).performClick();
        assertEquals(WebViewActivity.class, shadowOf(shadowOf(activity).getNextStartedActivity()).getIntentClass());
    }
}
