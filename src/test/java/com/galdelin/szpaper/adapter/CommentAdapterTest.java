/*
 * Checks that CommentAdapter resets a recycled row's avatar. A row first bound to a comment whose
 * image URL is served by the test server is reused for a comment with no image, and it must then
 * show the default user icon again.
 */
package com.galdelin.szpaper.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.entity.Comment;

import java.util.Arrays;

import org.junit.Test;

public class CommentAdapterTest extends AppTestBase {

    /**
     * Builds each Comment through Comment.parse from the same JSON shape, so only the avatar URL
     * differs between rows; a null userImg gives the comment with no avatar.
     */
    private static Comment comment(String userImg) {
        JSONObject json = new JSONObject();
        json.put("userName", "小明");
        json.put("userImg", userImg);
        json.put("content", "写得好");
        return Comment.parse(json);
    }

    @Test
    public void aRowReusedForACommentWithoutAvatarShowsTheDefaultIcon() throws Exception {
        String avatar = "http://127.0.0.1:" + server.getPort() + "/img/avatar.png";
        CommentAdapter adapter = new CommentAdapter(app, Arrays.asList(comment(avatar), comment(null)));
        View row = adapter.getView(0, null, null);
        ImageView img = row.findViewById(R.id.li_comment_img);
        waitFor(() -> shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.icon_comment_user);
        adapter.getView(1, row, null);
        assertEquals(R.drawable.icon_comment_user, shadowOf(img.getDrawable()).getCreatedFromResId());
    }
}
