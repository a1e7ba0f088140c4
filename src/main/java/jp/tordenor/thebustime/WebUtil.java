/*
 * Fetches a URL with one blocking GET and returns the whole body as bytes, with null for any
 * failure. It blocks until the body is read, so it belongs on a background thread.
 */
package jp.tordenor.thebustime;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebUtil {
	/** The body of a GET on url, or null when the request fails or the status is not 200. */
	public static byte[] getHttp(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 returns null before the body is touched.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int size;
			// Copies the body in 1 KB chunks until read reports the end of the stream.
			while ((size = input.read(buffer)) > 0) {
				output.write(buffer, 0, size);
			}
			input.close();
			return output.toByteArray();
		} catch (IOException e) {
			Log.v("WebUtil", e.toString());
			return null;
		} finally {
			// Disconnect runs on every path, including the early null return and the IOException
			// path.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
