/*
 * Application singleton that other code reaches through getInstance, which onCreate sets before
 * doing anything else. onCreate starts the image loader only when the "Privacy" preference is
 * already true; otherwise onPrivacyAccepted must be called later, and its isInited check makes
 * repeat calls do nothing. It tracks opened activities so finishActivities can close them
 * together, holds one shared Skin of resource ids, and registers a connectivity receiver. The
 * static reset and prepareUserSession helpers empty the SQLite stores and start MService when
 * notifications are on.
 */
package com.yw.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yw.cay.R;
import com.yw.cay.broadcastreceiver.NetBroadcastReceiver;
import com.yw.cay.service.MService;

import java.util.ArrayList;
import java.util.List;

import app.support.AppPrefs;
import store.DeviceStore;
import store.UserStore;

/**
 * The application: keeps the opened screens, the skin, starts the image loader once privacy is
 * accepted and passes network changes to NetBroadcastReceiver.
 */
public class App extends Application {

	private static App instance;
	private final List<Activity> activities = new ArrayList<Activity>();
	private final Skin skin = new Skin();

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so getInstance, which Database also relies on, is non-null for the rest
		// of startup and afterwards.
		instance = this;
		if (AppPrefs.getInstance().getBoolean("Privacy")) {
			onPrivacyAccepted();
		}
		// Registered on the application itself; this class never unregisters it.
		registerReceiver(new NetBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void onPrivacyAccepted() {
		// Guard so calling this both from onCreate and again after the user accepts does not
		// initialise the loader twice.
		if (!ImageLoader.getInstance().isInited()) {
			// By default, empty or failed image URIs show the launcher icon.
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
					.defaultDisplayImageOptions(new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher)
							.showImageOnFail(R.drawable.ic_launcher).build()).build());
		}
	}

	public Skin getSkin() {
		return skin;
	}

	public void addActivity(Activity activity) {
		// Ignores duplicates so a screen registered twice is finished only once.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/** Finishes every opened screen, so back does not return to the login screens. */
	public void finishActivities() {
		// Iterates over a copy so a change to the list during finish() cannot break the loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		// Emptied afterwards so later addActivity calls start a fresh set.
		activities.clear();
	}

	/** After logout: the stored devices and users belong to the old session. */
	public static void reset() {
		// Each store opens the shared Database through App.getInstance, so this needs onCreate to
		// have run.
		new DeviceStore().clear();
		new UserStore().clear();
	}

	/** A user session gets no MainDevice of its own to start the message service. */
	public static void prepareUserSession() {
		// Starts the service only when the "IsNoti" preference is true; instance must already be
		// set by onCreate.
		if (AppPrefs.getInstance().getBoolean("IsNoti")) {
			instance.startService(new Intent(instance, MService.class));
		}
	}

	/** One skin: the backgrounds and colours the screens ask for. */
	public static class Skin {
		/**
		 * Getters return resource ids, not drawables or colours; several share one drawable, so
		 * changing a resource here restyles every screen that asks for any of them.
		 */
		public int getLoginBackground() { return R.drawable.skin_login_bg; }
		public int getLogo() { return R.drawable.skin_logo; }
		public int getButtonBackground() { return R.drawable.skin_button_bg; }
		public int getButtonTextColor() { return R.color.skin_button_text; }
		public int getOutlineButtonBackground() { return R.drawable.skin_outline_button_bg; }
		public int getOutlineButtonTextColor() { return R.color.skin_outline_button_text; }
		public int getMainBackground() { return R.drawable.skin_main_bg; }
		public int getUsernameBackground() { return R.drawable.skin_input_bg; }
		public int getPasswordBackground() { return R.drawable.skin_input_bg; }
		public int getTitleBarBackground() { return R.drawable.skin_title_bar_bg; }
		public int getTitleBackground() { return R.drawable.skin_title_bar_bg; }
		public int getHeaderBackground() { return R.drawable.skin_title_bar_bg; }
		public int getMenuBackground() { return R.drawable.skin_title_bar_bg; }
		public int getTabBackground() { return R.drawable.skin_tab_bg; }
		public int getBarBackground() { return R.drawable.skin_login_bg; }
		public int getPageBackground() { return R.drawable.skin_page_bg; }
		public int getPersonBackground() { return R.drawable.skin_page_bg; }
		public int getContentBackground() { return R.drawable.skin_page_bg; }
		public int getLogoBackground() { return R.drawable.skin_title_bar_bg; }
		public int getAppNameBackground() { return R.drawable.skin_appname_bg; }
	}
}
