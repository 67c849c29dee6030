/*
 * Checks, against the local server that Behind starts, that Global's URL builders carry the login
 * code and an encoded MAC. It also checks that HttpUtil yields null when nothing answers or for an
 * unknown stream, and that decode64 reads UTF-8.
 */
package com.syrerix.mytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.HttpUtil;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

    @Test
    public void repliesReachTheAppThroughGlobalsUrls() throws Exception {
        Behind.login();
        Global.mac = "AA:BB";
        String url = Global.getMovieStreams(3);
        // The colon in the MAC reaches the query percent-encoded as %3A.
        assertTrue(url, url.startsWith(Behind.server.base + "movie/streams?category_id=3&code=1234&mac=AA%3ABB&sn="));
        JSONArray movies = new JSONArray(HttpUtil.get(url));
        assertEquals("Rapid Fire", movies.getJSONObject(0).getString("name"));
        JSONObject login = new JSONObject(HttpUtil.fetch(Global.getLogin()));
        assertEquals(0, login.getInt("status"));
    }

    @Test
    public void nothingAnsweringGivesNull() throws Exception {
        Behind.server();
        // Loopback port 1 normally has no listener, so the fetch fails; the finally block points
        // mytv.server back at the running server.
        System.setProperty("mytv.server", "http://127.0.0.1:1/");
        try {
            assertNull(HttpUtil.fetch(Global.getLiveCategories()));
        } finally {
            Behind.server();
        }
        assertNull(HttpUtil.get(Behind.server.base + "stream/999"));
    }

    @Test
    public void decode64DecodesUtf8() {
        // The expected text holds non-ASCII characters, so this only passes if the decoded bytes
        // are read as UTF-8.
        assertEquals("Météo ☀", Global.decode64("TcOpdMOpbyDimIA="));
        assertEquals("", Global.decode64(""));
    }
}
