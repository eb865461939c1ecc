/*
 * Wraps one private SharedPreferences file named "config" behind a lazily created shared instance.
 * Its typed getters return fixed defaults (false, 0, empty string) when a key is absent, and its
 * setters write each value with commit. The per-user variants build a composite key from the base
 * key and a numeric id. The int variants also splice in the currently stored "LoginMode" int, so
 * after that mode changes they read and write different keys.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.yw.utils.App;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppPrefs {

    /**
     * Guards the null check and creation in getInstance so that callers racing on first use share
     * one instance.
     */
    private static Lock lock = new ReentrantLock();
    public static String weChatAppId = "YOUR_WECHAT_APP_ID";
    private static AppPrefs instance;
    public String packageName;
    private SharedPreferences prefs;
    /**
     * Field initializers run before the constructor body, so App.getInstance() must be ready before the
     * first instance.
     */
    private Context context = App.getInstance().getApplicationContext();

    public AppPrefs() {

        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        try {
            // Resolves the package name through PackageManager; if the lookup throws, packageName
            // stays null.
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static AppPrefs getInstance() {
        lock.lock();
        if (instance == null) {
            instance = new AppPrefs();
        }
        lock.unlock();
        return instance;
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    /**
     * For key "steps", a stored LoginMode of 2 and lid 7, the preference key is
     * "stepsLoginMode2ID7".
     */
    public int getUserInt(String key, int lid) {
        return prefs.getInt(key + "LoginMode" + String.valueOf(getInt("LoginMode")) + "ID" + String.valueOf(lid), 0);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Unlike getUserInt, this key leaves out the login mode, e.g. "nameID7", so string values are
     * shared across modes.
     */
    public String getUserString(String key, int lid) {
        return prefs.getString(key + "ID" + String.valueOf(lid), "");
    }

    public String getStringKeyed(String key, String suffix) {
        return prefs.getString(key + suffix, "");
    }

    /**
     * Returns true until setFirstRun stores a value under "first".
     */
    public boolean isFirstRun() {
        return prefs.getBoolean("first", true);
    }

    public void setBoolean(String key, boolean value) {
        // commit writes to disk before returning, so each setter blocks the calling thread.
        prefs.edit().putBoolean(key, value).commit();
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void setUserInt(String key, int lid, int value) {
        prefs.edit().putInt(key + "LoginMode" + String.valueOf(getInt("LoginMode")) + "ID" + String.valueOf(lid), value).commit();
    }

    public void setUserString(String key, int lid, String value) {
        prefs.edit().putString(key + "ID" + String.valueOf(lid), value).commit();
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void setStringKeyed(String key, String suffix, String value) {
        prefs.edit().putString(key + suffix, value).commit();
    }

    public void setFirstRun(boolean b) {
        prefs.edit().putBoolean("first", b).commit();
    }
}
