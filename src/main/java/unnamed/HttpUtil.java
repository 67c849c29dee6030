/*
 * A blocking GET, so callers must run it off the main thread. The body is decoded as UTF-8
 * whatever charset the server declares. get just delegates to fetch.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests; both calls give the response body, or null when the request fails in any way.
 */
public final class HttpUtil {

    public static String get(String url) {
        return fetch(url);
    }

    public static String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Up to 10 seconds to connect and 20 seconds for each read before failing with null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Any other status, such as 204 or an unfollowed redirect, gives null without reading
            // the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early null returns.
                connection.disconnect();
            }
        }
    }
}
