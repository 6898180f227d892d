/*
 * Checks the feedback screen against the test backend. An accepted text clears the box; an empty
 * one is refused locally; a blank one is refused by the backend and kept. The tests treat the send
 * button becoming enabled again as the end of a request.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedbackActivityTest extends AppTestBase {

    /** Sends the text (1109); on success the box is emptied and the button comes back. */
    @Test
    public void sendsFeedback() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText content = activity.findViewById(R.id.a_feedback_content);
        Button send = activity.findViewById(R.id.a_feedback_send);
        content.setText("字太小了");
        // The request runs off the main thread, so the toast is read only after the button is
        // enabled again.
        send.performClick();
        waitFor(send::isEnabled);
        assertEquals(app.getString(R.string.msg_feedback_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("", content.getText().toString());
    }

    /** An empty text is refused before any request; a text the backend refuses (blank) keeps the text. */
    @Test
    public void refusesEmptyAndShowsFailure() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText content = activity.findViewById(R.id.a_feedback_content);
        Button send = activity.findViewById(R.id.a_feedback_send);
        // An empty box is refused before any request, so the button is enabled right after the
        // click and no wait is needed.
        send.performClick();
        assertEquals(app.getString(R.string.msg_feedback_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());

        content.setText("   ");
        // Three spaces pass the local empty check, so this text reaches the backend, which refuses
        // it.
        send.performClick();
        waitFor(send::isEnabled);
        assertEquals(app.getString(R.string.msg_feedback_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("   ", content.getText().toString());
    }
}
