/*
 * Runs a self-rescheduling poll on the main looper every 30 s while started. Each run sends
 * GetNewMessages with the stored login and selection, and onResponse turns the reply into unread
 * counts, a broadcast and one notification per message. The polling flag links the calls:
 * onStartCommand sets it once, onDestroy clears it and removes the pending run, and replies that
 * arrive while it is false are dropped.
 */
package com.yw.cay.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.yw.cay.MainDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import app.support.AppPrefs;
import app.support.HttpRequest;
import app.support.NotificationHelper;

/** Polls the server for new messages, stores the unread count, broadcasts it and shows notifications. */
public class MService extends Service implements HttpRequest.ResponseListener {
    private static final long INTERVAL = 30000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean polling;
    /**
     * Sends first, then schedules the next run, so sends are 30 s apart whenever replies arrive.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            requestMessages();
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs for every start request; the flag stops a second start from adding a
        // second poll loop.
        if (!polling) {
            polling = true;
            handler.post(poll);
        }
        // The system may recreate the service with a null intent, which does no harm because the
        // intent is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        polling = false;
        handler.removeCallbacks(poll);
    }

    private void requestMessages() {
        AppPrefs prefs = AppPrefs.getInstance();
        HttpRequest request = new HttpRequest(this, 0, false, "GetNewMessages");
        HashMap<String, Object> params = new HashMap<>();
        params.put("loginName", prefs.getString("LoginName"));
        params.put("password", prefs.getString("LoginPwd"));
        params.put("loginType", prefs.getInt("LoginMode"));
        params.put("deviceId", prefs.getInt("SelectDeviceID"));
        params.put("userId", prefs.getInt("SelectUserID"));
        // Only messages newer than this id are requested; onResponse advances it.
        params.put("lastMessageId", prefs.getInt("LastMessageID"));
        request.setOnResponseListener(this);
        request.send(params);
    }

    @Override
    public void onResponse(String method, int step, String body) {
        if (!polling || body.isEmpty())
            return;
        try {
            JSONObject jo = new JSONObject(body);
            if (jo.getInt("Code") != 1)
                return;
            AppPrefs prefs = AppPrefs.getInstance();
            JSONArray list = jo.getJSONArray("List");
            int uid = prefs.getInt("SelectUserID");
            // The user's count and each device's count share the key UnReadMsg and are told apart
            // by the id passed with it.
            prefs.setUserInt("UnReadMsg", uid, prefs.getUserInt("UnReadMsg", uid) + list.length());
            sendBroadcast(new Intent("CAY.BrodcastForUnreadMsg"));
            int lastId = prefs.getInt("LastMessageID");
            for (int i = 0; i < list.length(); i++) {
                JSONObject msg = list.getJSONObject(i);
                int messageId = msg.getInt("MessageID");
                int did = msg.getInt("DeviceID");
                prefs.setUserInt("UnReadMsg", did, prefs.getUserInt("UnReadMsg", did) + 1);
                Intent intent = new Intent(this, MainDevice.class).putExtra("type", 1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // messageId is the notification id, so each message gets its own notification.
                NotificationHelper.showNotification(this, msg.getString("Title"), msg.getString("Content"), intent, messageId,
                        prefs.getBoolean("IsNotiVibrate"), prefs.getBoolean("IsNotiSound"));
                // Keeps the highest id seen, whatever the order: a stored 40 with messages 43 and
                // 41 saves 43.
                lastId = Math.max(lastId, messageId);
            }
            prefs.setInt("LastMessageID", lastId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
