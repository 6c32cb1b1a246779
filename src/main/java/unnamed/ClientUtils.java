/*
 * Small static helpers: null-or-empty checks, the screen size in pixels, an image's aspect ratio
 * read without loading its pixels, and a blocking JSON POST of stats to the REST API.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public final class ClientUtils {

    /**
     * True for null and for a zero-length string; a string of spaces is not empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * The pixel size comes from the display metrics of the context's resources, with width as x
     * and height as y.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** Width over height of the image at path, or 0 when it cannot be read. */
    public static float getImageRatio(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // E.g. a 1920 by 1080 image gives about 1.78. A file that cannot be decoded leaves
        // outHeight not above 0, so the result is 0.
        return options.outHeight > 0 ? (float) options.outWidth / options.outHeight : 0;
    }

    /**
     * Posts one batch of stored stats to the REST API as {"key", "deviceId", "stats"}, with the
     * access token in X-MILATRO-AUTH. Returns whether the server took it.
     */
    public static boolean sendStats(Context context, String token, String key, String deviceId, JSONArray stats) {
        try {
            JSONObject body = new JSONObject();
            body.put("key", key);
            body.put("deviceId", deviceId);
            body.put("stats", stats);
            // The URL is rebuilt from ApiConfig's baseUrl on every call, so a changed baseUrl
            // applies to the next send. The call blocks on the network, so on Android it must run
            // off the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiConfig.getInstance().baseUrl + "/v1/stats").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-MILATRO-AUTH", token);
            // try-with-resources closes the body stream before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Only status 200 counts; any other code, other 2xx codes included, returns false.
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return ok;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
