/*
 * Runs HttpRequest against the TrackingServer started by AppTestBase. A helper sends a parameter
 * map, waits for the listener, and checks that the reply is delivered on the main thread. The
 * tests show that a value full of non-ASCII and reserved form characters survives a
 * write-then-read round trip, and that failed calls report an empty body.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

public class HttpRequestTest extends AppTestBase {

	/** Sends one request and returns the reply body; fails unless it is handed on on the main thread. */
	private static String call(String url, String method, String... params) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Params are name/value pairs, so an odd count would run past the array on params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		// A one-element array lets the lambda store the reply; null means no answer has come yet.
		final String[] body = new String[1];
		HttpRequest request = url == null ? new HttpRequest(RuntimeEnvironment.getApplication(), 5, false, method)
				: new HttpRequest(RuntimeEnvironment.getApplication(), url, 5, false, method);
		request.setOnResponseListener((m, step, text) -> {
			assertTrue(Looper.myLooper() == Looper.getMainLooper());
			// The listener gets back the method name and the step 5 given to the constructor, so
			// for "Login" both sides read "Login5".
			assertEquals(method + 5, m + step);
			body[0] = text;
		});
		request.send(map);
		waitUntil(() -> body[0] != null);
		return body[0];
	}

	@Test
	public void parametersArriveUtf8FormEncoded() throws Exception {
		String address = "Straße 5 & Co=1+2 %";
		call(null, "UpdateUserInfo", "loginName", USER, "password", "123456", "loginType", "2", "address1", address);
		String body = call(null, "GetUserInfo", "loginName", USER, "password", "123456", "loginType", "2");
		assertEquals(address, new JSONObject(body).getString("Address1"));
	}

	@Test
	public void failedRequestsHandOnAnEmptyBody() {
		assertEquals("", call(null, "NoSuchMethod", "loginName", IMEI, "password", "123456", "loginType", "1"));
		assertEquals("", call("http://127.0.0.1:1", "Login", "loginName", USER, "password", "123456"));
	}
}
