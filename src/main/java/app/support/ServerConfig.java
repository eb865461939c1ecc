/*
 * serverPath is read from AppPrefs once, at class load, and never refreshed.
 */
package app.support;

public class ServerConfig {
    public static final String serverPath = AppPrefs.getInstance().getString("ServerPath");
    public static boolean enabled = false;
}
