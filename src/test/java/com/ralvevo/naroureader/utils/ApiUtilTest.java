/*
 * Covers ApiUtil's helpers: recognizing ncodes, rewriting site URLs to https, and mapping between
 * the site's API types and the app's divs.
 */
package com.ralvevo.naroureader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilTest {
    @Test
    public void recognisesNcodes() {
        // Upper case is accepted, but a code with three digits, or one with no trailing letters,
        // is rejected.
        assertTrue(ApiUtil.isNcode("N1234AB"));
        assertFalse(ApiUtil.isNcode("n123ab"));
        assertFalse(ApiUtil.isNcode("n1234"));
        // The ncode's seven characters match even though the string continues after a slash.
        assertTrue(ApiUtil.isStartsWithNcode("n1234ab/3", 7));
    }

    @Test
    public void rewritesOnlySiteUrlsToHttps() {
        // Plain http is upgraded only for the site's host; an https URL elsewhere passes
        // unchanged, and plain http elsewhere gives null.
        assertEquals("https://ncode.syosetu.com/n1234ab/", ApiUtil.getSupportedUrl("http://ncode.syosetu.com/n1234ab/"));
        assertEquals("https://example.com/", ApiUtil.getSupportedUrl("https://example.com/"));
        assertNull(ApiUtil.getSupportedUrl("http://example.com/"));
    }

    @Test
    public void mapsNovel18TypesToDivsAndApis() {
        // With the adult API, the second argument picks the div: 1 gives nocturne and 3 gives
        // moonlight. The general API maps 4 to yomou.
        assertEquals(ApiUtil.DIV_NOCTURNE, ApiUtil.getDiv(ApiUtil.API_NOVEL18, 1));
        assertEquals(ApiUtil.DIV_MOONLIGHT, ApiUtil.getDiv(ApiUtil.API_NOVEL18, 3));
        assertEquals(ApiUtil.DIV_YOMOU, ApiUtil.getDiv(ApiUtil.API_NOVEL, 4));
        assertEquals(ApiUtil.API_NOVEL18, ApiUtil.getApiType(ApiUtil.DIV_MIDNIGHT));
        assertTrue(ApiUtil.getApiString(ApiUtil.API_NOVEL18, "&ncode=n1").contains("/novel18api/api/?out=json&of=n-t-w-u-ng-"));
    }
}
