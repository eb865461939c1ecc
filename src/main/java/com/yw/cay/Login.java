/*
 * Login screen that checks the typed name and password, requires the privacy box to be ticked, and
 * sends a Login request whose reply arrives in onResponse. On success it saves the credentials and
 * mode to AppPrefs, then chains follow-up requests by login mode: user mode fetches user info and
 * then the device list before opening MainUser, while IMEI and car-plate modes fetch one device's
 * info before opening MainDevice. A device-set-format request also runs after every successful
 * login to cache per-model settings. The follow-up requests read the name, password and selected
 * IDs back from AppPrefs, so each handler must store its values before the next request is built.
 * onCreate restores remembered credentials per mode, the map-type choice and the drawer state that
 * the back key relies on.
 */
package com.yw.cay;

import ui.LoadingDialog;
import ui.ToastUtil;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.yw.utils.App;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.DeviceStore;
import store.UserStore;

import model.DeviceInfo;
import model.UserInfo;

import app.support.AppPrefs;
import app.support.HttpRequest;

/**
 * The activity is both the click listener for its buttons and the response listener for every
 * HttpRequest it sends, so all server replies arrive in onResponse and are told apart by request
 * id.
 */
public class Login extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener {
	/**
	 * Set to this in onCreate and passed as context and listener to every request, so the request
	 * helpers must only run after onCreate.
	 */
	private Login activity;
	private DrawerLayout drawerLayout;
	private LinearLayout drawerContent;
	private View currentView;
	/**
	 * drawerOpen follows the drawer's open state, and drawerEnabled is true only while it is
	 * closed; the back key uses drawerEnabled to choose between closing the drawer and leaving the
	 * screen.
	 */
	private boolean drawerOpen = false;
	private boolean drawerEnabled = true;
	
	/**
	 * Read from the loginMode intent extra, defaulting to modeNone. It picks which remembered
	 * credentials fill the form, the loginType sent to the server and which follow-up request runs
	 * after login. With modeNone no credentials are restored and only the format request follows a
	 * successful login.
	 */
	private int loginMode;
	private final int modeNone = 0;
	private final int modeImei = 1;
	private final int modeUser = 2;
	private final int modeCarPlate = 3;
	private final int modeExtra = 4;
	
	private UserStore userStore;
	
	private DeviceStore deviceStore;
	
	private TextView titleText, subtitleText;
	private EditText loginNameEdit, passwordEdit;
	private ImageView clearNameButton, clearPasswordButton;
	private CheckBox showPasswordCheck, rememberPasswordCheck;
	private RadioGroup mapTypeGroup;

	ImageView logoImage;
	int themeState;
	private LoadingDialog loadingDialog = null;
	
	/**
	 * Each of these handlers performs a single UI action whenever it receives a message, on the
	 * looper it was created with; any failure is printed and swallowed.
	 */
	private Handler loadingHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				showLoading(getResources().getString(R.string.dialog_loading));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler dismissHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				hideLoading();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler toastHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				ToastUtil.makeText(R.string.toast_requesting).show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 请求设备信息
	private void requestDeviceInfo() {
		// Built with id 1, the device-info branch of onResponse. Name and password come from
		// AppPrefs, not from the form, so they must already be saved by the Login success branch.
		HttpRequest request = new HttpRequest(activity, 1, true, "GetDeviceInfo");
		java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		// In user mode the currently selected device ID is sent; every other mode sends the string
		// "0".
		if (loginMode == modeUser) {
			params.put("deviceId", AppPrefs.getInstance().getInt("SelectDeviceID"));
		} else {
			params.put("deviceId", "0");
		}
		params.put("loginType", loginMode);
		request.setOnResponseListener(activity);
		request.send(params);
	}

	// 请求车辆列表
	private void requestDeviceList() {
		// Built with id 3. It sends the selected user ID and that user's stored SelectDevices
		// list, both read from AppPrefs.
		HttpRequest request = new HttpRequest(activity, 3, true, "GetDeviceList");
		java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", loginMode);
		params.put("userId", AppPrefs.getInstance().getInt("SelectUserID"));
		params.put("devices", AppPrefs.getInstance().getUserString("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID")));
		request.setOnResponseListener(activity);
		request.send(params);
		// After sending, SelectDeviceID is moved into the stored list. With list "3,8" and
		// selected 5, ",3,8," lacks ",5,", so 8, the last entry, is chosen. A single entry "4"
		// becomes the selection, and an empty list resets it to 0. A non-numeric entry makes
		// Integer.valueOf throw.
		String selectDevices = AppPrefs.getInstance().getUserString("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID"));
		if (!TextUtils.isEmpty(selectDevices)) {
			if (selectDevices.contains(",")) {
				if (!("," + selectDevices + ",").contains("," + AppPrefs.getInstance().getInt("SelectDeviceID") + ",")) {
					String[] devices = selectDevices.split(",");
					AppPrefs.getInstance().setInt("SelectDeviceID", Integer.valueOf(devices[devices.length-1]));
				}
			} else {
				AppPrefs.getInstance().setInt("SelectDeviceID", Integer.valueOf(selectDevices));
			}
		} else {
			AppPrefs.getInstance().setInt("SelectDeviceID", 0);
		}
	}
	
	private void requestDeviceSetFormat() {
		// Built with id 4 and this as listener. loginType is read from the stored LoginMode rather
		// than the field, so it must run after the Login success branch saves it. The language is
		// the default locale's string form, such as en_US.
		HttpRequest request = new HttpRequest(activity, 4, false, "GetDeviceSetFormat");
		java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("language", Locale.getDefault().toString());
		request.setOnResponseListener(this);
		request.send(params);
	}
	
	// 请求用户信息
	private void requestUserInfo() {
		// Built with id 2. Its reply stores SelectUserID, which requestDeviceList then reads, so
		// the two must run in that order.
		HttpRequest request = new HttpRequest(activity, 2, true, "GetUserInfo");
		java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", loginMode);
		request.setOnResponseListener(activity);
		request.send(params);
	}
	
	// 登陆
	private void doLogin() {
		// Both values are trimmed, so input made only of spaces counts as empty and stops the
		// login with the same toast.
		String loginName = loginNameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(loginName)) {
			ToastUtil.makeText(R.string.toast_namepwd).show();
			return;
		} else {
			if (TextUtils.isEmpty(password)) {
				ToastUtil.makeText(R.string.toast_namepwd).show();
				return;
			}
		}
		// Without the privacy box ticked no request is sent. A non-cancelable dialog shows the
		// policy text with clickable links instead.
		if (!((CheckBox) findViewById(R.id.cbPrivacy)).isChecked()) {
			// 未勾选隐私政策时弹出说明，不进行登陆
			TextView messageText = new TextView(this);
			messageText.setPadding(20, 20, 20, 20);
			String privacyText = getResources().getString(R.string.privacy_desc);
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
			messageText.setText(Html.fromHtml(privacyText));
			android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.privacy_title);
			dialogBuilder.setView(messageText);
			// Agreeing only ticks the box; the user has to tap login again to send the request.
			dialogBuilder.setPositiveButton(R.string.text_agree, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((CheckBox) findViewById(R.id.cbPrivacy)).setChecked(true);
				}
			});
			Dialog dialog = dialogBuilder.create();
			dialog.setCancelable(false);
			dialog.show();
			return;
		}
		((CheckBox) findViewById(R.id.cbPrivacy)).setChecked(true);
		// The privacy acceptance is stored and the application notified before the Login request
		// goes out, so it is recorded even if the login then fails.
		AppPrefs.getInstance().setBoolean("Privacy", true);
		((App) getApplication()).onPrivacyAccepted();
		// Built with id 0, the login branch of onResponse, and given a message string instead of a
		// flag.
		HttpRequest request = new HttpRequest(activity, 0, getResources().getString(R.string.toast_logging_in), "Login");
		java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
		params.put("program", "CAY");
		params.put("loginName", loginName);
		params.put("password", password);
		// loginType carries the raw loginMode value, so the server sees the same number that picks
		// the follow-up request here.
		params.put("loginType", loginMode);
		params.put("phoneType", 1);
		params.put("appId", "");
		params.put("language", Locale.getDefault().toString());
		request.setOnResponseListener(activity);
		request.send(params);
	}
	
	private void applyTheme() {
		// Backgrounds and the button text colour come from the application's current skin, so the
		// login screen matches the chosen theme.
		findViewById(R.id.llMain).setBackgroundResource(App.getInstance().getSkin().getMainBackground());
		findViewById(R.id.rlUsername).setBackgroundResource(App.getInstance().getSkin().getUsernameBackground());
		findViewById(R.id.rlPassword).setBackgroundResource(App.getInstance().getSkin().getPasswordBackground());
		findViewById(R.id.btnLogin).setBackgroundResource(App.getInstance().getSkin().getButtonBackground());
		((Button) findViewById(R.id.btnLogin)).setTextColor(getResources().getColor(App.getInstance().getSkin().getButtonTextColor()));
		themeState = 1;
	}
	
	// 检测是否安装谷歌地图
	private boolean isGoogleMapsInstalled() {
		boolean isInstalled = false;
		try {
			// getApplicationInfo throws NameNotFoundException when no application with that
			// package is installed, and that exception is the only way false is returned.
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}
	
	@Override public void onClick(View v) {
		switch (v.getId()) {
		    case R.id.btnReturn:
			    finishWithAnimation(R.anim.slide_left_in, R.anim.slide_right_out);
			    break;
		    case R.id.ivNavi:
			    // Tapping the navigation icon toggles the drawer and keeps drawerOpen in step with
			    // it.
			    if (currentView == drawerContent) {
				    if (!drawerOpen) {
					    drawerLayout.openDrawer(drawerContent);
					    drawerOpen = true;
					    currentView = drawerContent;
				    } else {
					    drawerLayout.closeDrawer(drawerContent);
					    drawerOpen = false;
				    }
			    }
			    break;
		    case R.id.btnLogin:
			    doLogin();
			    break;
		    case R.id.rbGaode:
		    case R.id.rbBaidu:
		    case R.id.rbGoogle:
			    // Choosing a map type only closes the drawer here; the preference itself is
			    // written by the RadioGroup listener.
			    drawerLayout.closeDrawer(drawerContent);
			    drawerOpen = false;
			    break;
		    case R.id.ivCleanName:
			    loginNameEdit.getText().clear();
			    break;
		    case R.id.ivCleanPassword:
			    passwordEdit.getText().clear();
			    break;
		    default:
			    break;
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		activity = this;
		loginMode = getIntent().getIntExtra("loginMode", modeNone);
		findViewById(R.id.btnReturn).setOnClickListener(this);
		findViewById(R.id.ivNavi).setOnClickListener(this);
		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.rbGaode).setOnClickListener(this);
		findViewById(R.id.rbBaidu).setOnClickListener(this);
		findViewById(R.id.rbGoogle).setOnClickListener(this);
		userStore = new UserStore();
		deviceStore = new DeviceStore();
		clearNameButton = (ImageView) findViewById(R.id.ivCleanName);
		clearPasswordButton = (ImageView) findViewById(R.id.ivCleanPassword);
		clearNameButton.setOnClickListener(this);
		clearPasswordButton.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.tvTitle);
		subtitleText = (TextView) findViewById(R.id.tvSubTitle);
		loginNameEdit = (EditText) findViewById(R.id.etUsername);
		passwordEdit = (EditText) findViewById(R.id.etPassword);
		rememberPasswordCheck = (CheckBox) findViewById(R.id.cbRemPwd);
		mapTypeGroup = (RadioGroup) findViewById(R.id.rgNavi);
		// The listener is attached before the initial selection below, so restoring the stored map
		// type also runs these checks and writes.
		mapTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.rbGaode:
						mapTypeGroup.check(R.id.rbGaode);
						AppPrefs.getInstance().setString("MapType", "AMap");
						AppPrefs.getInstance().setInt("MapTypeInt", 1);
						break;
					case R.id.rbBaidu:
						mapTypeGroup.check(R.id.rbBaidu);
						AppPrefs.getInstance().setString("MapType", "Baidu");
						AppPrefs.getInstance().setInt("MapTypeInt", 2);
						break;
					case R.id.rbGoogle:
						// Google is accepted only when its maps application is installed.
						// Otherwise the group falls back, and the fallback check fires this
						// listener again with that id, which rewrites the matching preferences.
						if (!isGoogleMapsInstalled()) {
							ToastUtil.makeText(R.string.toast_google_not_install).show();
							// The fallback is the Gaode option when the stored MapTypeInt is 1,
							// and Baidu for any other value. For example, a stored 3 with the maps
							// application later removed falls back to Baidu and stores 2.
							if (AppPrefs.getInstance().getInt("MapTypeInt") == 1) {
								mapTypeGroup.check(R.id.rbGaode);
							} else {
								mapTypeGroup.check(R.id.rbBaidu);
							}
						} else {
							mapTypeGroup.check(R.id.rbGoogle);
							AppPrefs.getInstance().setString("MapType", "Google");
							AppPrefs.getInstance().setInt("MapTypeInt", 3);
						}
						break;
					default:
						break;
				}
			}
		});
		// Restores the stored choice. Any value other than 1 to 3, including a missing one,
		// selects Baidu and saves it as the default.
		switch (AppPrefs.getInstance().getInt("MapTypeInt")) {
			case 1:
				mapTypeGroup.check(R.id.rbGaode);
				break;
			case 2:
				mapTypeGroup.check(R.id.rbBaidu);
				break;
			case 3:
				mapTypeGroup.check(R.id.rbGoogle);
				break;
			default:
				mapTypeGroup.check(R.id.rbBaidu);
				AppPrefs.getInstance().setString("MapType", "Baidu");
				AppPrefs.getInstance().setInt("MapTypeInt", 2);
				break;
		}
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_login);
		drawerContent = (LinearLayout) findViewById(R.id.content_navi_login);
		currentView = drawerContent;
		drawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.START);
		// The listener keeps drawerOpen and drawerEnabled up to date when the drawer is dragged
		// rather than toggled by the icon.
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override public void onDrawerClosed(View view) {
				drawerEnabled = true;
				if (view == drawerContent) {
					drawerOpen = false;
				}
			}
			@Override public void onDrawerOpened(View view) {
				drawerEnabled = false;
				if (view == drawerContent) {
					drawerOpen = true;
				}
			}
			@Override public void onDrawerSlide(View view, float slideOffset) {
			}
			@Override public void onDrawerStateChanged(int state) {}
		});
		// Each mode has its own remember flag and its own stored name and password keys. The name
		// is always restored, but the password is filled in only when that mode's remember box was
		// saved as checked.
		if (loginMode == modeImei) {
			titleText.setText(R.string.menu_imei);
			rememberPasswordCheck.setChecked(AppPrefs.getInstance().getBoolean("IMEIRemPwd"));
			loginNameEdit.setHint(R.string.hint_login_imei);
			loginNameEdit.setText(AppPrefs.getInstance().getString("LoginIMEI"));
			if (rememberPasswordCheck.isChecked()) {
				passwordEdit.setText(AppPrefs.getInstance().getString("LoginIMEIPwd"));
			}
		} else if (loginMode == modeUser) {
			titleText.setText(R.string.menu_user);
			rememberPasswordCheck.setChecked(AppPrefs.getInstance().getBoolean("UserRemPwd"));
			loginNameEdit.setText(AppPrefs.getInstance().getString("LoginUser"));
			loginNameEdit.setHint(R.string.hint_login_user);
			if (rememberPasswordCheck.isChecked()) {
				passwordEdit.setText(AppPrefs.getInstance().getString("LoginUserPwd"));
			}
		} else if (loginMode == modeCarPlate) {
			titleText.setText(R.string.menu_car_plate);
			rememberPasswordCheck.setChecked(AppPrefs.getInstance().getBoolean("CarPlateRemPwd"));
			loginNameEdit.setText(AppPrefs.getInstance().getString("LoginCarPlate"));
			loginNameEdit.setHint(R.string.hint_loing_car_plate);
			if (rememberPasswordCheck.isChecked()) {
				passwordEdit.setText(AppPrefs.getInstance().getString("LoginCarPlatePwd"));
			}
		}
		// Typing shows the clear button at once; afterTextChanged hides it again when the trimmed
		// text is empty, so a field holding only spaces shows no clear button.
		loginNameEdit.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearNameButton.setVisibility(View.VISIBLE);
			}
			@Override public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(loginNameEdit.getText().toString().trim())) {
					clearNameButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearPasswordButton.setVisibility(View.VISIBLE);
			}
			@Override public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
					clearPasswordButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		showPasswordCheck = (CheckBox) findViewById(R.id.cbShowPsd);
		showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Changing the input type moves the cursor, so the selection is reset to the
					// end of the text after each switch.
					passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable editable = passwordEdit.getText();
					Selection.setSelection(editable, editable.length());
				} else {
					passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					Editable editable = passwordEdit.getText();
					Selection.setSelection(editable, editable.length());
				}
			}
		});
		applyTheme();
		logoImage = (ImageView)findViewById(R.id.imgLog);
        // The logo is chosen from the configured locale's language: any language code containing
        // zh gets one image, and all others get the second.
        if (getResources().getConfiguration().locale.getLanguage().contains("zh")) {
			logoImage.setImageResource(R.drawable.logo);
        } else {
			logoImage.setImageResource(R.drawable.logo_html);
        }
		TextView privacyText = (TextView) findViewById(R.id.tvPrivacy);
		privacyText.setMovementMethod(LinkMovementMethod.getInstance());
		Spanned spanned = Html.fromHtml(getResources().getString(R.string.privacy_summary));
		// The link colour is taken from the first ForegroundColorSpan in the HTML summary, so
		// links match the colour set in the string. With no such span the default link colour
		// stays.
		ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
		if (spans.length > 0) {
		    privacyText.setLinkTextColor(spans[0].getForegroundColor());
		}
		privacyText.setText(spanned);
		// The first-run consent dialog appears only for Chinese locales. When it is shown, the
		// tap-to-toggle listener on the privacy text below is not attached for this session.
		if (AppPrefs.getInstance().isFirstRun() && getResources().getConfiguration().locale.getLanguage().contains("zh")) {
			// 首次运行时提示用户是否同意隐私政策，不同意则退出
			TextView messageText = new TextView(this);
			messageText.setPadding(20, 20, 20, 20);
			String privacyDialogText = getResources().getString(R.string.privacy_dialog);
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
			messageText.setText(Html.fromHtml(privacyDialogText));
			android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.privacy_title);
			dialogBuilder.setView(messageText);
			// 不同意
			dialogBuilder.setNegativeButton(R.string.text_not_agree, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    // Declining keeps the first-run flag set, so the dialog appears again on the
				    // next launch before the activity closes.
				    AppPrefs.getInstance().setFirstRun(true);
					finish();
				}
			});
			// 同意
			dialogBuilder.setPositiveButton(R.string.text_agree, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AppPrefs.getInstance().setFirstRun(false);
				}
			});
			Dialog dialog = dialogBuilder.create();
			dialog.setCancelable(false);
			dialog.show();
		} else {
			findViewById(R.id.tvPrivacy).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					((CheckBox) findViewById(R.id.cbPrivacy)).setChecked(!((CheckBox) findViewById(R.id.cbPrivacy)).isChecked());
				}
			});
		}
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// While the drawer is open, back closes it instead of leaving the screen. The key is
			// consumed either way.
			if (drawerEnabled) {
				finishWithAnimation(R.anim.slide_left_in, R.anim.slide_right_out);
			} else {
				drawerLayout.closeDrawer(currentView);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// requestId: 0 登陆, 1 设备信息, 2 用户信息, 3 设备列表, 4 设备设置格式
	@Override public void onResponse(String method, int requestId, String text) {
		try {
			// Any missing or mistyped field throws JSONException, which aborts the rest of this
			// reply's handling with only a printed trace. For example, a device-list reply without
			// UserCode never reaches the navigation step.
			org.json.JSONObject json = new org.json.JSONObject(text);
			if (requestId == 0) {
				int code = json.getInt("Code");
				if (code == 1) {
					// Name, password and mode are saved before any follow-up request, because
					// those requests read them from AppPrefs.
					AppPrefs.getInstance().setString("LoginName", loginNameEdit.getText().toString().trim());
					AppPrefs.getInstance().setString("LoginPwd", passwordEdit.getText().toString().trim());
					AppPrefs.getInstance().setInt("LoginMode", loginMode);
					// The remembered credentials are written only when the box is checked.
					// Unticking it clears that mode's flag but leaves the earlier stored name and
					// password in place.
					switch (loginMode) {
						case modeUser:
							AppPrefs.getInstance().setBoolean("UserRemPwd", rememberPasswordCheck.isChecked());
							if (rememberPasswordCheck.isChecked()) {
								AppPrefs.getInstance().setString("LoginUser", loginNameEdit.getText().toString().trim());
								AppPrefs.getInstance().setString("LoginUserPwd", passwordEdit.getText().toString().trim());
							}
							requestUserInfo();
							break;
						case modeImei:
							AppPrefs.getInstance().setBoolean("IMEIRemPwd", rememberPasswordCheck.isChecked());
							if (rememberPasswordCheck.isChecked()) {
								AppPrefs.getInstance().setString("LoginIMEI", loginNameEdit.getText().toString().trim());
								AppPrefs.getInstance().setString("LoginIMEIPwd", passwordEdit.getText().toString().trim());
							}
							requestDeviceInfo();
							break;
						case modeCarPlate:
							AppPrefs.getInstance().setBoolean("CarPlateRemPwd", rememberPasswordCheck.isChecked());
							if (rememberPasswordCheck.isChecked()) {
								AppPrefs.getInstance().setString("LoginCarPlate", loginNameEdit.getText().toString().trim());
								AppPrefs.getInstance().setString("LoginCarPlatePwd", passwordEdit.getText().toString().trim());
							}
							requestDeviceInfo();
							break;
						default:
							break;
					}
					try {
						// A non-empty warnMsg is shown as a toast, and any error reading it is
						// swallowed so it cannot stop the rest of the success path.
						if (json.has("warnMsg")) {
							if (json.getString("warnMsg") != null && json.getString("warnMsg").length() > 0) {
								ToastUtil.makeText(json.getString("warnMsg")).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 保存FKUrl
					if (json.has("fkurl")) {
						AppPrefs.getInstance().setString("FKUrl", json.getString("fkurl"));
					} else {
						// A reply without fkurl overwrites an earlier stored value with an empty
						// string.
						AppPrefs.getInstance().setString("FKUrl", "");
					}
					// Automatic login is tied to the remember-password box at the moment of a
					// successful login.
					AppPrefs.getInstance().setBoolean("LoginAuto", rememberPasswordCheck.isChecked());
					requestDeviceSetFormat();
				} else if (code == 4) {
					switch (loginMode) {
						case modeUser:
							ToastUtil.makeText(R.string.toast_user_not_found).show();
							break;
						case modeImei:
							ToastUtil.makeText(R.string.toast_equipment_not_found).show();
							break;
						case modeCarPlate:
							ToastUtil.makeText(R.string.toast_car_plate_not_found).show();
							break;
						default:
							break;
					}
				} else {
					ToastUtil.makeText(R.string.toast_login_fail).show();
				}
			} else if (requestId == 3) {
				int code = json.getInt("Code");
				if (code == 1) {
					// DeviceCode 1 rebuilds the device store from the list, 2 leaves the stored
					// devices untouched, and any other value empties it.
					int deviceCode = json.getInt("DeviceCode");
					if (deviceCode == 1) {
						JSONArray deviceArray = json.getJSONArray("DeviceList");
						deviceStore.clear();
						for (int i = 0; i < deviceArray.length(); i++) {
							JSONObject deviceObject = deviceArray.getJSONObject(i);
							DeviceInfo info = new DeviceInfo();
							info.setDeviceId(deviceObject.getInt("DeviceId"));
							info.setCellPhone(deviceObject.getString("CellPhone"));
							info.setDeviceName(deviceObject.getString("DeviceName"));
							info.setSerialNumber(deviceObject.getString("SerialNumber"));
							info.setCarNowStatus(deviceObject.getString("CarNowStatus"));
							if (deviceObject.has("ShowDW")) {
								info.setShowDW(deviceObject.getInt("ShowDW"));
							}
							if (deviceObject.has("Model")) {
								info.setModel(deviceObject.getInt("Model"));
							}
							if (deviceObject.has("ModelName")) {
								info.setModelName(deviceObject.getString("ModelName"));
							}
							info.setParentId(deviceObject.getString("ParentId"));
							info.setIsSelected(deviceObject.getString("IsSelected"));
							info.setListFlag(1);
							deviceStore.insert(info);
						}
					} else if (deviceCode != 2) {
						deviceStore.clear();
					}
					int userCode = json.getInt("UserCode");
					if (userCode == 1) {
						// The user store is not cleared here. It was reset in the user-info reply,
						// so the selected user's full record is updated in place while every other
						// user is added as a list item.
						JSONArray userArray = json.getJSONArray("UserList");
						for (int i = 0; i < userArray.length(); i++) {
							JSONObject userObject = userArray.getJSONObject(i);
							UserInfo info = new UserInfo();
							info.setUserId(userObject.getInt("UserID"));
							info.setUserName(userObject.getString("UserName"));
							info.setHeadImg(userObject.getString("HeadImg"));
							info.setParentId(userObject.getString("ParentID"));
							info.setIsSelected(userObject.getString("IsSelected"));
							if (info.getUserId() != AppPrefs.getInstance().getInt("SelectUserID")) {
								// 与当前选中的用户不同，作为列表项保存
								info.setListFlag(1);
								userStore.insert(info);
							} else {
								// 与当前选中的用户相同，更新该用户信息
								userStore.update(AppPrefs.getInstance().getInt("SelectUserID"), info);
							}
						}
					}
					// RemoveDevices is required in every reply, even when empty. A non-empty value
					// strips those IDs from the selected user's SelectDevices list.
					String removeDevices = json.getString("RemoveDevices");
					if (!TextUtils.isEmpty(removeDevices)) {
						// 有需要删除的设备ID
						String selectDevices = AppPrefs.getInstance().getUserString("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID"));
						if (selectDevices.contains(",")) {
							// 包含多台设备
							if (removeDevices.contains(",")) {
								// 需要删除多台设备
								String[] devices = removeDevices.split(",");
								for (String device : devices) {
									if ((selectDevices + ",").contains("," + device + ",")) {
										// Example: with selectDevices "5,7,9" and removal "7",
										// "5,7,9," contains ",7,", so ",7" is removed and "5,9"
										// remains. Removing "5" has no leading comma, so "^5," is
										// stripped, leaving "7,9".
										selectDevices = selectDevices.replaceAll("," + device + "(?=,|$)", "");
									} else {
										selectDevices = selectDevices.replaceAll("^" + device + ",", "");
									}
								}
							} else {
								// 需要删除一台设备
								if ((selectDevices + ",").contains("," + removeDevices + ",")) {
									selectDevices = selectDevices.replaceAll("," + removeDevices + "(?=,|$)", "");
								} else {
									selectDevices = selectDevices.replaceAll("^" + removeDevices + ",", "");
								}
							}
						} else {
							// 只包含一台设备
							if (selectDevices.equals(removeDevices)) {
								// 只包含一台设备，且该设备需要删除，ID置空
								selectDevices = "";
							}
						}
						AppPrefs.getInstance().setUserString("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID"), selectDevices);
					}
					// The user screen opens when either list came back as 1 or 2. Other activities
					// are finished first, so MainUser starts without earlier screens behind it.
					if (deviceCode == 1 || deviceCode == 2 || userCode == 1 || userCode == 2) {
						App.prepareUserSession();
						App.getInstance().finishActivities();
						activity.startActivity(new Intent(activity, com.yw.cay.MainUser.class));
					} else {
						ToastUtil.makeText(R.string.toast_get_device_list_fail).show();
					}
				} else {
					ToastUtil.makeText(R.string.toast_get_device_list_fail).show();
				}
			} else if (requestId == 2) {
				int code = json.getInt("Code");
				if (code == 1) {
					// SelectUserID is stored before requestDeviceList runs, because that request
					// and its selection logic read it.
					AppPrefs.getInstance().setInt("SelectUserID", json.getInt("UserID"));
					UserInfo info = new UserInfo();
					info.setUserId(json.getInt("UserID"));
					info.setUserName(json.getString("UserName"));
					info.setLoginName(json.getString("LoginName"));
					info.setHeadImg(json.getString("HeadImg"));
					info.setFirstName(json.getString("FirstName"));
					info.setCellPhone(json.getString("CellPhone"));
					info.setPrimaryEmail(json.getString("PrimaryEmail"));
					info.setAddress(json.getString("Address1"));
					info.setIsSOS(json.getString("IsSOS"));
					info.setIsVibrate(json.getString("IsVibrate"));
					info.setIsOffLine(json.getString("IsOffLine"));
					info.setIsLowbat(json.getString("IsLowbat"));
					info.setIsPowerOff(json.getString("IsPowerOff"));
					info.setIsEnter(json.getString("IsEnter"));
					info.setIsExit(json.getString("IsExit"));
					info.setIsExpired(json.getString("IsExpired"));
					info.setIsOpen(json.getString("IsOpen"));
					info.setIsSound(json.getString("IsSound"));
					info.setIsShake(json.getString("IsShake"));
					// Each notification switch is true only when the server value is exactly "1".
					AppPrefs.getInstance().setBoolean("IsNoti", info.getIsOpen().equals("1"));
					AppPrefs.getInstance().setBoolean("IsNotiSound", info.getIsSound().equals("1"));
					AppPrefs.getInstance().setBoolean("IsNotiVibrate", info.getIsVibrate().equals("1"));
					// The store is emptied and this user inserted first, which lets the
					// device-list reply update this user by ID instead of adding a duplicate.
					userStore.clear();
					userStore.insert(info);
					requestDeviceList();
				} else {
					ToastUtil.makeText(R.string.toast_get_user_info_fail).show();
				}
			} else if (requestId == 1) {
				int code = json.getInt("Code");
				if (code == 1) {
					// The device store is not cleared before the insert. Other activities are
					// finished, and MainDevice is started with FLAG_ACTIVITY_NEW_TASK.
					AppPrefs.getInstance().setInt("SelectDeviceID", json.getInt("DeviceId"));
					DeviceInfo info = new DeviceInfo();
					info.setDeviceId(json.getInt("DeviceId"));
					info.setCellPhone(json.getString("CellPhone"));
					info.setDeviceName(json.getString("DeviceName"));
					info.setSerialNumber(json.getString("SerialNumber"));
					info.setCarNum(json.getString("CarNum"));
					info.setHireExpireDate(json.getString("HireExpireDate"));
					info.setModelName(json.getString("ModelName"));
					info.setModel(json.getInt("Model"));
					if (json.has("ShowDW")) {
						info.setShowDW(json.getInt("ShowDW"));
					}
					info.setPhoneNum(json.getString("PhoneNum"));
					info.setCarUserName(json.getString("CarUserName"));
					info.setIsSOS(json.getString("IsSOS"));
					info.setIsVibrate(json.getString("IsVibrate"));
					info.setIsOffLine(json.getString("IsOffLine"));
					info.setIsLowbat(json.getString("IsLowbat"));
					info.setIsPowerOff(json.getString("IsPowerOff"));
					info.setIsEnter(json.getString("IsEnter"));
					info.setIsExit(json.getString("IsExit"));
					info.setIsExpired(json.getString("IsExpired"));
					info.setIsOpen(json.getString("IsOpen"));
					info.setIsSound(json.getString("IsSound"));
					info.setIsShake(json.getString("IsShake"));
					AppPrefs.getInstance().setBoolean("IsNoti", info.getIsOpen().equals("1"));
					AppPrefs.getInstance().setBoolean("IsNotiSound", info.getIsSound().equals("1"));
					AppPrefs.getInstance().setBoolean("IsNotiVibrate", info.getIsVibrate().equals("1"));
					deviceStore.insert(info);
					App.getInstance().finishActivities();
					Intent intent = new Intent(activity, com.yw.cay.MainDevice.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				} else {
					ToastUtil.makeText(R.string.toast_get_device_info_fail).show();
				}
			} else if (requestId == 4) {
				int code = json.getInt("Code");
				if (code == 1) {
					JSONArray jsonArray = json.getJSONArray("list");
					// Each entry is stored under a key built from its model and the current
					// locale, such as "Model12Languageen_US". Because the loop runs backwards,
					// when two entries share a model, the one earlier in the list is written last
					// and kept.
					for (int i = jsonArray.length() - 1; i >= 0; i--) {
						org.json.JSONObject object = jsonArray.getJSONObject(i);
						AppPrefs.getInstance().setStringKeyed("DeviceSet", "Model" + object.getString("model") + "Language" + Locale.getDefault().toString(), object.toString());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The message is applied only when a new dialog is created; a dialog that is still held keeps
	 * its old message. A BadTokenException, thrown when the window is no longer usable, is
	 * ignored.
	 */
	private void showLoading(String message) {
		try {
		    if (loadingDialog == null) {
			    loadingDialog = LoadingDialog.create(activity);
			    loadingDialog.setMessage(message);
			    loadingDialog.setCancelable(false);
		    }
		    loadingDialog.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	private void hideLoading() {
		// The field is cleared after dismissing, so the next showLoading builds a new dialog with
		// the new message.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
}
