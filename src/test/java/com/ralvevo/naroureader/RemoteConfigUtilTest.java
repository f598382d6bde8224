package com.ralvevo.naroureader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvevo.naroureader.utils.RemoteConfigUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigUtilTest {
    @Test
    public void answersFromTheDefaultsXml() {
        assertEquals("local-api-key", RemoteConfigUtil.getString(R.string.config_api_key));
        assertTrue(RemoteConfigUtil.getBoolean(R.string.config_support_search_exclusion_items));
        assertEquals(60, RemoteConfigUtil.getLong(R.string.config_search_exclusion_items_fetch_interval));
        assertEquals(0, RemoteConfigUtil.getJSON(R.string.config_url_map).length());
    }
}
