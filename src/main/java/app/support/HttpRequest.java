/*
 * Sends one form-encoded POST per send call and delivers the reply through ResponseListener,
 * tagged with the method name and the caller's step number so one listener can tell several
 * requests apart. send shows an optional LoadingDialog and builds the address on the calling
 * thread. post runs on a new thread, and a main-looper Handler brings the body back, where the
 * dialog is dismissed before the listener runs.
 */
package app.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.yw.cay.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import ui.LoadingDialog;

/**
 * Posts form parameters to <server>/<method> off the main thread and hands the reply body to the
 * listener on the main thread; a failed request hands on "".
 */
public class HttpRequest {

    /**
     * step is the number given to the constructor, handed back unchanged; body is "" whenever post
     * failed.
     */
    public interface ResponseListener {
        void onResponse(String method, int step, String body);
    }

    private final Context context;
    private final String url;
    private final int step;
    /**
     * null means no dialog, "" means a dialog with its default message, and any other text is
     * shown as the message. The boolean constructors map false to null and true to "".
     */
    private final String loadingMessage;
    private final String method;
    /**
     * Read when the reply is delivered on the main thread, not when send is called.
     */
    private ResponseListener listener;

    public HttpRequest(Context context, int step, boolean showLoading, String method) {
        this(context, null, step, showLoading ? "" : null, method);
    }

    public HttpRequest(Context context, int step, String loadingMessage, String method) {
        this(context, null, step, loadingMessage, method);
    }

    public HttpRequest(Context context, String url, int step, boolean showLoading, String method) {
        this(context, url, step, showLoading ? "" : null, method);
    }

    private HttpRequest(Context context, String url, int step, String loadingMessage, String method) {
        this.context = context;
        this.url = url;
        this.step = step;
        this.loadingMessage = loadingMessage;
        this.method = method;
    }

    public void setOnResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void send(final HashMap<String, Object> params) {
        final LoadingDialog dialog = loadingMessage == null ? null : LoadingDialog.create(context);
        if (dialog != null) {
            if (!loadingMessage.isEmpty()) {
                dialog.setMessage(loadingMessage);
            }
            dialog.show();
        }
        // Without an explicit url, ServerConfig.serverPath is used, falling back to the
        // server_path string when it is null or empty. For example, a base ending in /api with
        // method Login gives .../api/Login.
        String base = url;
        if (base == null) {
            base = TextUtils.isEmpty(ServerConfig.serverPath) ? context.getString(R.string.server_path) : ServerConfig.serverPath;
        }
        final String address = base + "/" + method;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String body = post(address, params);
                // The reply is handed to the main thread so the dialog and the listener can touch
                // views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (listener != null) {
                            listener.onResponse(method, step, body);
                        }
                    }
                });
            }
        }).start();
    }

    private static String post(String address, Map<String, Object> params) {
        try {
            StringBuilder form = new StringBuilder();
            // Each key and String.valueOf(value) is URL-encoded as UTF-8 and joined as k=v&k=v. A
            // null value is sent as the text null, and an empty map sends an empty body.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // 10 s to connect and 20 s between reads; a timeout is an IOException and ends in "".
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // For an error status (400 or above) this throws IOException, so such replies also
            // yield "".
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
