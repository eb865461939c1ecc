/*
 * Splash screen that either logs in again on its own or, after a short delay, hands over to the
 * login-mode screen. When the "LoginAuto" preference is set, it sends the credential request for
 * the stored login mode (device info for modes other than 2, user info for mode 2) and the
 * set-format request together, and starts a 5 s timer whose toast shows if no handled reply
 * cancels it. Every reply comes back through onResponse, which uses the step number to tell
 * replies apart. A device-info success opens MainDevice. A user-info success chains into the
 * device-list request, whose success rebuilds the local stores and opens MainUser. A failure turns
 * auto login off, stops MService and returns to LoginMode. Network-change callbacks repeat the
 * same requests while the network type is not 3.
 */
package com.yw.cay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.yw.cay.broadcastreceiver.NetBroadcastReceiver;
import com.yw.cay.service.MService;
import com.yw.utils.App;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.DeviceStore;
import store.UserStore;

import model.DeviceInfo;
import model.UserInfo;

import ui.ToastUtil;

import app.support.AppPrefs;
import app.support.CountdownTimer;
import app.support.NetworkUtils;
import app.support.HttpRequest;

public class Loading extends BaseActivity implements HttpRequest.ResponseListener,
		NetBroadcastReceiver.NetworkChangeListener {

	/**
	 * Every message, whatever its what value, finishes this screen and opens LoginMode. The two
	 * transition ids are passed on as they are.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			intent.setClass(Loading.this, LoginMode.class);
			finish();
			Loading.this.startActivity(intent);
			overridePendingTransition(2130771983, 2130771984);
		}

	};
	/**
	 * Posted with a 1500 ms delay only on the non-auto-login path, so the splash stays visible
	 * that long before the handler switches screens.
	 */
	Runnable launchRunnable = new Runnable() {
		public void run() {
			Message msg = Message.obtain();
			msg.what = 0;
			handler.sendMessage(msg);
		}
	};

	/**
	 * The same object as this, set in onCreate before any request is built. The requests use it
	 * both as their context and as their reply listener.
	 */
	private Loading activity;

	ImageView logoView;

	/**
	 * These step numbers go into each HttpRequest and come back as the step argument of
	 * onResponse. They must stay distinct or replies would reach the wrong branch.
	 */
	private final int stepDeviceInfo = 1;
	private final int stepUserInfo = 2;
	private final int stepDeviceList = 3;
	private final int stepSetFormat = 4;
	/**
	 * Stays null until createCountdown runs, which onCreate does only when auto login is on.
	 */
	private CountdownTimer countdown;
	private DeviceStore deviceStore;
	private UserStore userStore;

	/**
	 * Used for every login mode except 2 in the shown callers, so on those paths deviceId is sent
	 * as the string "0". The int 1 branch is reached only if mode 2 calls this method.
	 */
	private void requestDeviceInfo() {
		HttpRequest request = new HttpRequest(activity, stepDeviceInfo, false,
				"GetDeviceInfo");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		map.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		if (AppPrefs.getInstance().getInt("LoginMode") == 2) {
			map.put("deviceId", 1);
		} else {
			map.put("deviceId", "0");
		}
		map.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		request.setOnResponseListener(activity);
		request.send(map);
	}

	/**
	 * Sent only after a user-info success. The body carries the device selection stored for the
	 * current SelectUserID. The SelectDeviceID normalisation below is not part of the body and
	 * runs whether or not a reply arrives.
	 */
	private void requestDeviceList() {
		HttpRequest request = new HttpRequest(activity, stepDeviceList, false,
				"GetDeviceList");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		map.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		map.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		map.put("userId", AppPrefs.getInstance().getInt("SelectUserID"));
		map.put("devices", AppPrefs.getInstance().getUserString("SelectDevices",
				AppPrefs.getInstance().getInt("SelectUserID")));
		request.setOnResponseListener(activity);
		request.send(map);

		// Empty list gives 0, and a single entry gives that id. With several entries, a current id
		// that is not one of them is replaced by the last one: "3,7,9" with id 5 gives 9.
		String selectedDevices = AppPrefs.getInstance().getUserString(
				"SelectDevices", AppPrefs.getInstance().getInt("SelectUserID"));
		if (!TextUtils.isEmpty(selectedDevices)) {
			if (selectedDevices.contains(",")) {
				// Wrapping both sides in commas makes the match whole-entry only: id 3 is not
				// found in "13,7" because ",13,7," does not contain ",3,".
				if (!("," + selectedDevices + ",")
						.contains(","
								+ AppPrefs.getInstance().getInt("SelectDeviceID")
								+ ",")) {
					String[] deviceIDs = selectedDevices.split(",");
					AppPrefs.getInstance().setInt(
							"SelectDeviceID",
							Integer.valueOf(deviceIDs[deviceIDs.length - 1]));
				}

			} else {
				AppPrefs.getInstance().setInt("SelectDeviceID",
						Integer.valueOf(selectedDevices));
			}
		} else {
			AppPrefs.getInstance().setInt("SelectDeviceID", 0);
		}
	}

	/**
	 * The request carries the locale language. The reply is stored per model and locale under the
	 * stepSetFormat branch.
	 */
	private void requestDeviceSetFormat() {
		HttpRequest request = new HttpRequest(activity, stepSetFormat, false,
				"GetDeviceSetFormat");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		map.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		map.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		// Only the language code, such as "en", is sent, while the stored key below uses the full
		// locale string.
		map.put("language", getResources().getConfiguration().locale
				.getLanguage());
		request.setOnResponseListener(this);
		request.send(map);
	}

	/**
	 * Used for login mode 2. Its success branch stores the user and then calls requestDeviceList.
	 */
	private void requestUserInfo() {
		HttpRequest request = new HttpRequest(activity, stepUserInfo, false,
				"GetUserInfo");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		map.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		map.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		request.setOnResponseListener(activity);
		request.send(map);
	}

	/**
	 * Builds a 5 s timer with 1 s ticks but does not start it; callers call start(). Its toast
	 * shows only if no parsed reply has cancelled it. When the network type is not 3 the toast
	 * stays up long.
	 */
	private void createCountdown() {
		// 5000 ms total with 1000 ms ticks. Only the finish listener is set, so the ticks have no
		// visible effect here.
		countdown = new CountdownTimer(5 * 1000, 1 * 1000);
		countdown.setOnFinishListener(new CountdownTimer.OnFinishListener() {
			@Override
			public void onFinish() {
				if (NetworkUtils.getNetworkType(activity) != 3) {
					Toast toast = ToastUtil
							.makeText(2131427544);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
				} else {
					ToastUtil.makeText(2131427627)
							.show();
				}

			}

		});
	}

	/**
	 * Called through the static NetBroadcastReceiver.listeners list that onCreate joins. While the
	 * type is not 3 and auto login is on, it resends the same pair of requests and restarts the
	 * timer that onCreate built under the same LoginAuto condition.
	 */
	@Override
	public void onNetworkChanged() {
		if (NetworkUtils.getNetworkType(this) != 3) {
			if (AppPrefs.getInstance().getBoolean("LoginAuto")) {
				if (AppPrefs.getInstance().getInt("LoginMode") != 2) {
					requestDeviceInfo();
				} else {
					requestUserInfo();
				}
				requestDeviceSetFormat();
				countdown.start();
			}
		} else {
			ToastUtil.makeText(2131427627).show();
			// the countdown only exists when auto login started it
			if (countdown != null) {
				countdown.cancel();
			}
		}
	}

	@Override
	public void onResponse(String method, int step, String result) {
		// Any JSONException, from bad JSON or a missing required field, is only printed. No screen
		// change or timer cancel happens for that reply, so the 5 s toast can still fire.
		try {
			JSONObject rootJson = new JSONObject(result);
			if (step == stepDeviceInfo) {
				// A Code of 1 is the success case here and in every other branch.
				if (rootJson.getInt("Code") == 1) {
					AppPrefs.getInstance().setInt("SelectDeviceID",
							rootJson.getInt("DeviceId"));
					DeviceInfo device = new DeviceInfo();
					device.setDeviceId(rootJson.getInt("DeviceId"));
					device.setCellPhone(rootJson.getString("CellPhone"));
					device.setDeviceName(rootJson.getString("DeviceName"));
					device.setSerialNumber(rootJson
							.getString("SerialNumber"));
					device.setCarNum(rootJson
							.getString("CarNum"));
					device.setHireExpireDate(rootJson
							.getString("HireExpireDate"));
					device.setModelName(rootJson
							.getString("ModelName"));
					device.setModel(rootJson.getInt("Model"));
					// ShowDW is the one optional field in this reply. Each getString or getInt on
					// an absent key throws and abandons the whole reply.
					if (rootJson.has("ShowDW")) {
						device.setShowDW(rootJson.getInt("ShowDW"));
					}
					device.setPhoneNum(rootJson
							.getString("PhoneNum"));
					device.setCarUserName(rootJson
							.getString("CarUserName"));
					device.setIsSOS(rootJson.getString("IsSOS"));
					device.setIsVibrate(rootJson.getString("IsVibrate"));
					device.setIsOffLine(rootJson
							.getString("IsOffLine"));
					device.setIsLowbat(rootJson.getString("IsLowbat"));
					device.setIsPowerOff(rootJson
							.getString("IsPowerOff"));
					device.setIsEnter(rootJson.getString("IsEnter"));
					device.setIsExit(rootJson.getString("IsExit"));
					device.setIsExpired(rootJson
							.getString("IsExpired"));
					device.setIsOpen(rootJson.getString("IsOpen"));
					device.setIsSound(rootJson.getString("IsSound"));
					device.setIsShake(rootJson.getString("IsShake"));
					// The three notification preferences become true only for the exact string
					// "1". Any other value, "0" included, gives false.
					AppPrefs.getInstance().setBoolean("IsNoti",
							device.getIsOpen().equals("1"));
					AppPrefs.getInstance().setBoolean("IsNotiSound",
							device.getIsSound().equals("1"));
					AppPrefs.getInstance().setBoolean("IsNotiVibrate",
							device.getIsVibrate().equals("1"));
					deviceStore.insert(device);
					// Earlier tracked activities are closed before MainDevice starts as a new
					// task.
					App.getInstance().finishActivities();
					Intent intent = new Intent(activity, MainDevice.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					overridePendingTransition(2130771983, 2130771984);
				} else {
					ToastUtil.makeText(2131427569).show();
					// Clearing LoginAuto makes the next launch take the delayed path to LoginMode
					// instead of retrying.
					AppPrefs.getInstance().setBoolean("LoginAuto", false);
					stopService(new Intent(activity, MService.class));
					Intent intent = new Intent(activity, LoginMode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
				// Runs after both outcomes, so the timeout toast cannot follow a handled
				// device-info reply.
				countdown.cancel();
			} else if (step == stepUserInfo) {
				if (rootJson.getInt("Code") == 1) {
					AppPrefs.getInstance().setInt("SelectUserID",
							rootJson.getInt("UserID"));
					UserInfo user = new UserInfo();
					user.setUserId(rootJson.getInt("UserID"));
					user.setUserName(
							rootJson.getString("UserName"));
					user.setLoginName(rootJson
							.getString("LoginName"));
					user.setHeadImg(rootJson.getString("HeadImg"));
					user.setFirstName(rootJson.getString("FirstName"));
					user.setCellPhone(rootJson.getString("CellPhone"));
					user.setPrimaryEmail(rootJson.getString("PrimaryEmail"));
					user.setAddress(rootJson.getString("Address1"));
					user.setIsSOS(rootJson.getString("IsSOS"));
					user.setIsVibrate(rootJson.getString("IsVibrate"));
					user.setIsOffLine(rootJson.getString("IsOffLine"));
					user.setIsLowbat(rootJson.getString("IsLowbat"));
					user.setIsPowerOff(rootJson.getString("IsPowerOff"));
					user.setIsEnter(rootJson.getString("IsEnter"));
					user.setIsExit(rootJson.getString("IsExit"));
					user.setIsExpired(rootJson.getString("IsExpired"));
					user.setIsOpen(rootJson.getString("IsOpen"));
					user.setIsSound(rootJson.getString("IsSound"));
					user.setIsShake(rootJson.getString("IsShake"));
					AppPrefs.getInstance().setBoolean("IsNoti",
							user.getIsOpen().equals("1"));
					AppPrefs.getInstance().setBoolean("IsNotiSound",
							user.getIsSound().equals("1"));
					AppPrefs.getInstance().setBoolean("IsNotiVibrate",
							user.getIsVibrate().equals("1"));
					// Clearing first leaves this user as the only row. The device-list reply then
					// adds the other users and updates this one.
					userStore.clear();
					userStore.insert(user);
					// The timer is not cancelled on this success. It keeps running until the
					// device-list reply cancels it.
					requestDeviceList();
				} else {
					ToastUtil.makeText(2131427571).show();
					countdown.cancel();
					AppPrefs.getInstance().setBoolean("LoginAuto", false);
					stopService(new Intent(activity, MService.class));
					Intent intent = new Intent(activity, LoginMode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
			} else if (step == stepDeviceList) {
				if (rootJson.getInt("Code") == 1) {
					// DeviceCode 1 replaces the stored devices with DeviceList. A value of 2 shows
					// a toast and leaves the store as it was. Any other value empties the store.
					int deviceCode = rootJson.getInt("DeviceCode");
					if (deviceCode == 1) {
						JSONArray deviceArr = rootJson
								.getJSONArray("DeviceList");
						deviceStore.clear();
						for (int i = 0; i < deviceArr.length(); i++) {
							JSONObject object = deviceArr.getJSONObject(i);
							DeviceInfo device = new DeviceInfo();
							device.setDeviceId(object.getInt("DeviceId"));
							device.setCellPhone(object.getString("CellPhone"));
							device.setDeviceName(object.getString("DeviceName"));
							device.setSerialNumber(object.getString("SerialNumber"));
							device.setCarNowStatus(object.getString("CarNowStatus"));
							if (object.has("ShowDW")) {
								device.setShowDW(object.getInt("ShowDW"));
							}
							if (object.has("Model")) {
								device.setModel(object.getInt("Model"));
							}
							if (object.has("ModelName")) {
								device.setModelName(object.getString("ModelName"));
							}
							device.setParentId(
									object.getString("ParentId"));
							device.setIsSelected(object.getString("IsSelected"));
							// Every device saved from this list gets list flag 1. The device saved
							// by the device-info branch sets none.
							device.setListFlag(1);
							deviceStore.insert(device);
						}
					} else if (deviceCode == 2) {
						ToastUtil.makeText(2131427630).show();
					} else {
						deviceStore.clear();
					}
					// UserCode 1 merges UserList without clearing the store. Each user other than
					// the selected one is inserted with list flag 1, while the selected user's row
					// is updated in place.
					int userCode = rootJson.getInt("UserCode");
					if (userCode == 1) {
						JSONArray userArr = rootJson.getJSONArray("UserList");

						for (int i = 0; i < userArr.length(); i++) {
							JSONObject object = userArr.getJSONObject(i);
							UserInfo user = new UserInfo();
							user.setUserId(object.getInt("UserID"));
							user.setUserName(
									object.getString("UserName"));
							user.setHeadImg(object.getString("HeadImg"));
							user.setParentId(
									object.getString("ParentID"));
							user.setIsSelected(object.getString("IsSelected"));
							if (user.getUserId() != AppPrefs.getInstance()
									.getInt("SelectUserID")) {
								user.setListFlag(1);
								userStore.insert(user);
							} else {
								userStore.update(
										AppPrefs.getInstance().getInt(
												"SelectUserID"), user);
							}
						}
					} else if (userCode == 2) {
						ToastUtil.makeText(2131427630).show();
					}
					// Removed ids are cut out of the saved selection. With "3,7,9", removing "7"
					// matches ",7," in "3,7,9," and gives "3,9". Removing "3" has no leading
					// comma, so the "^3," pattern gives "7,9". A single saved id is cleared only
					// on an exact match. The ids go into the regexes as they are, so they are
					// expected to be plain digits.
					String removeDevices = rootJson.getString("RemoveDevices");
					if (!TextUtils.isEmpty(removeDevices)) {
						String oldDev = AppPrefs.getInstance().getUserString(
								"SelectDevices",
								AppPrefs.getInstance().getInt("SelectUserID"));
						if (oldDev.contains(",")) {
							if (removeDevices.contains(",")) {
								String[] devIDs = removeDevices.split(",");
								for (String devID : devIDs) {
									// Appending a comma lets the last entry match as well: "9" is
									// found in "3,7,9," as ",9,".
									if ((oldDev + ",").contains("," + devID + ",")) {
										oldDev = oldDev.replaceAll(
												"," + devID + "(?=,|$)", "");
									} else {
										oldDev = oldDev
												.replaceAll("^" + devID + ",", "");
									}
								}
							} else {
								if ((oldDev + ",").contains("," + removeDevices + ",")) {
									oldDev = oldDev.replaceAll("," + removeDevices + "(?=,|$)",
											"");
								} else {
									oldDev = oldDev
											.replaceAll("^" + removeDevices + ",", "");
								}
							}
						} else {
							if(oldDev.equals(removeDevices)){
								oldDev = "";
							}
						}
						// Written back whenever RemoveDevices is non-empty, even if nothing
						// matched.
						AppPrefs.getInstance().setUserString("SelectDevices",
								AppPrefs.getInstance().getInt("SelectUserID"),
								oldDev);
					}
					// MainUser opens when either list code is 1 or 2. Otherwise the toast shows
					// and this screen stays, with auto login left on.
					if (deviceCode == 1 || deviceCode == 2 || userCode == 1
							|| userCode == 2) {
						App.getInstance().finishActivities();
						Intent intent = new Intent(activity, MainUser.class);
						startActivity(intent);
						overridePendingTransition(2130771983,
								2130771984);
					} else {
						ToastUtil.makeText(2131427568)
								.show();
					}
				} else {
					ToastUtil.makeText(2131427568)
							.show();
					// A Code other than 1 takes the same logout path as the other two failures.
					AppPrefs.getInstance().setBoolean("LoginAuto", false);
					stopService(new Intent(activity, MService.class));
					Intent intent = new Intent(activity, LoginMode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
				// Covers every outcome of the device-list reply.
				countdown.cancel();
			} else if (step == stepSetFormat) {
				// Each entry is stored under key "Model" + model + "Language" + locale, e.g. model
				// "5" in locale "en_US" gives "Model5Languageen_US". The loop runs last to
				// first, so for a repeated model the earliest entry is written last and wins.
				if (rootJson.getInt("Code") == 1) {
					// A reply whose Code is not 1 is ignored silently, and this step never touches
					// the timer.
					JSONArray jsonArray = rootJson.getJSONArray("list");
					for (int i = jsonArray.length() - 1; i >= 0; i--) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						AppPrefs.getInstance().setStringKeyed(
								"DeviceSet",
								"Model" + jsonObject.getString("model") + "Language"
										+ getResources().getConfiguration().locale.toString(),
								jsonObject.toString()
						);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which Android requires for window
		// features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(2131296329);
		// Must be set before the request methods run, because they pass it as context and
		// listener.
		activity = this;

		// Both stores are created before any request is sent, so the reply branches can write to
		// them.
		userStore = new UserStore();
		deviceStore = new DeviceStore();

		if (AppPrefs.getInstance().getBoolean("LoginAuto")) {
			if (AppPrefs.getInstance().getInt("LoginMode") != 2) {
				requestDeviceInfo();
			} else {
				requestUserInfo();
			}
			requestDeviceSetFormat();
			// createCountdown only builds the timer, so start() must follow it.
			createCountdown();
			countdown.start();
		} else {
			handler.postDelayed(launchRunnable, 1500);
		}

		// Set to 1 on every launch of this screen.
		AppPrefs.getInstance().setInt("StyleType", 1);
		initState();
		// Removed again in onDestroy, so a finished screen gets no network callbacks.
		NetBroadcastReceiver.listeners.add(this);
		logoView = (ImageView) findViewById(R.id.logo_view);
		// Any language code containing "zh" gets the first logo image. Every other language gets
		// the second.
		if (getResources().getConfiguration().locale.getLanguage().contains("zh")) {
			logoView.setImageResource(2131099995);
		} else {
			logoView.setImageResource(2131099997);
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Removing the pending runnable stops a destroyed screen from switching to LoginMode later.
	 * Cancelling the timer stops its toast after leaving. The null check covers the path where the
	 * timer was never created.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NetBroadcastReceiver.listeners.remove(this);
		handler.removeCallbacks(launchRunnable);
		if (countdown != null) {
			countdown.cancel();
		}
	}

	private void initState() {
	}
}
