package com.galdelin.szpaper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Channel;

import java.util.List;

import org.junit.Test;

public class XAppTest extends AppTestBase {

    @Test
    public void startsFromTheManifestAndLoadsTheBundledChannels() {
        List<Channel> selected = DBDataHelper.getInstance().getSelectChannels();
        assertEquals(5, selected.size());
        assertTrue(app.getSharedPreferences("sys_set", 0).getBoolean("first_init", false));
    }
}
