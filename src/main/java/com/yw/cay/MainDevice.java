/*
 * Shows one tracked device on a map and keeps it current by polling every 15 seconds. onResume
 * sets isResumed and calls refreshTimer.onFinish, which runs loadDeviceStatus; the GetLocation
 * reply comes back to onResponse under STEP_LOCATION. That step rebuilds device, adds a track
 * point, redraws every overlay and, when needed, starts loadAddress. The address arrives either as
 * a STEP_ADDRESS reply or through the map geocoder and addressHandler, and both append it to
 * infoText in the info window. Map taps, long-press locks and the distance toggle set shared
 * fields (centerLat/centerLng, isMapLocked, isDeviceLocked, isShowingDistance), which every later
 * refresh reads back.
 */
package com.yw.cay;

import ui.ConfirmDialog;
import ui.ToastUtil;
import ui.TrackMenuDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.yw.cay.service.MService;
import com.yw.maputils.YWMap;
import com.yw.model.YWLatLng;
import com.yw.utils.App;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppPrefs;
import app.support.DateUtil;
import app.support.HttpRequest;

import data.DeviceStatusParser;
import store.DeviceStore;

import model.DeviceInfo;
import model.DeviceInfo2;

/**
 * 主页面设备界面，用于展示设备信息
 */
public class MainDevice extends BaseFragmentActivity implements OnClickListener, HttpRequest.ResponseListener, OnLongClickListener {
    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
     * exits.
     */
    private long lastBackPressTime;
    /**
     * Set to this in onCreate and used as the Context for intents, dialogs and HttpRequest
     * objects, so nothing that uses it may run before onCreate.
     */
    private Activity activity;
    YWMap mapFragment;
    private RefreshTimer refreshTimer;
    private TextView infoView, countdownView, unreadBadge, distanceView, statusView;
    private Button historyButton, fenceButton, moreButton;
    private ImageButton settingsButton;
    private CheckBox followCheckBox;
    private View infoLayout;
    /**
     * Taken from the "DeviceID" intent extra, or from the stored "SelectDeviceID" preference when
     * the extra is absent and the -1 default is returned.
     */
    private int deviceId;
    /**
     * Map point chosen by the last map tap. The fields stay 0.0 until the first tap, and
     * hasMapCenter tells whether they hold a real choice.
     */
    private double centerLat, centerLng;
    /**
     * isResumed gates polling. isFirstLoad makes the first successful location reply move the
     * camera with its first-load flag. isDeviceLocked and isMapLocked are set by long presses and
     * cleared by the matching clicks. isFollowingCamera is toggled by marker clicks and decides
     * whether replies reopen the info window.
     */
    private boolean isResumed, isFirstLoad = true, isDeviceLocked, isMapLocked, isFollowingCamera = true, hasMapCenter = false, isShowingDistance = false;
    /**
     * Replaced by a new object on every location reply with Code 1 and null before the first one,
     * which is why click handlers check it for null.
     */
    private DeviceInfo2 device;
    /**
     * Loaded from DeviceStore in onCreate. It decides whether the command button is shown and
     * supplies the name placed into the share text.
     */
    private DeviceInfo deviceConfig;
    /**
     * Positions collected across refreshes while this activity lives. Nothing in this class
     * removes points, so the drawn polyline keeps growing during the session.
     */
    private List<YWLatLng> trackPoints = new ArrayList<YWLatLng>();
    Dialog shareDialog;
    private int permissionRequestCode = 1;
    /**
     * infoText holds the info window text without its address line, and each address handler
     * appends that line. address caches the last resolved address so it can be reused while the
     * device has not moved.
     */
    String infoText, shareUrl, address;
    /**
     * Registered in onCreate and unregistered in onDestroy. Each matching broadcast re-reads the
     * stored unread count into the badge.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUnreadCount();
        }
    };

    /**
     * Appends the device position only when it differs from the last stored point, using exact
     * double comparison. Last point (30.1, 120.2) with a new fix of (30.1, 120.2) adds nothing; a
     * new fix of (30.1001, 120.2) is appended. An empty list always takes the first fix.
     */
    private void addTrackPoint(DeviceInfo2 curDevice) {
        if (trackPoints != null && trackPoints.size() > 0) {
            if (curDevice.getLatitude() == trackPoints.get(trackPoints.size() - 1).latitude
                    && curDevice.getLongitude() == trackPoints.get(trackPoints.size() - 1).longitude) {
                return;
            }
            trackPoints.add(new YWLatLng(curDevice.getLatitude(), curDevice.getLongitude()));
        } else {
            trackPoints.add(new YWLatLng(curDevice.getLatitude(), curDevice.getLongitude()));
        }
    }

    /**
     * A polyline needs at least two points, so one fix draws nothing. The method is called right
     * after clearOverlays, so the whole track is redrawn on each refresh.
     */
    private void drawTrack() {
        if (trackPoints != null && trackPoints.size() > 1) {
            mapFragment.drawPolyline(trackPoints, null);// 画轨迹线
        }
    }

    // 判断是否有消息中心的intent，有则跳转
    private void openMessageFromIntent() {
        // Any "type" extra other than the -1 default, which is what an absent extra returns, opens
        // the message center straight away. Called once from onCreate.
        if (this.getIntent().getIntExtra("type", -1) != -1) {
            startActivity(new Intent(activity, MsgCenter.class));
        }
    }

    /**
     * status picks the icon family: "Move" gives the on icons, "Stop" the off icons, and any other
     * value, such as "Offline", the no-GPS icons. dir picks one of eight rotations 45 degrees
     * apart. An unknown dir keeps c_n; for example ("Stop", "southeast") gives icg_car_off_135.
     * Both arguments must be non-null because equals is called on them.
     */
    private int getStatusIconRes(String status, String dir) {
        int ret = R.drawable.c_n;
        if (status.equals("Move")) {
            if (dir.equals("due north")) {
                ret = R.drawable.icg_car_on_0;
            } else if (dir.equals("northeast")) {
                ret = R.drawable.icg_car_on_45;
            } else if (dir.equals("due east")) {
                ret = R.drawable.icg_car_on_90;
            } else if (dir.equals("southeast")) {
                ret = R.drawable.icg_car_on_135;
            } else if (dir.equals("due south")) {
                ret = R.drawable.icg_car_on_180;
            } else if (dir.equals("southwest")) {
                ret = R.drawable.icg_car_on_225;
            } else if (dir.equals("due west")) {
                ret = R.drawable.icg_car_on_270;
            } else if (dir.equals("northwest")) {
                ret = R.drawable.icg_car_on_315;
            }
        } else if (status.equals("Stop")) {
            if (dir.equals("due north")) {
                ret = R.drawable.icg_car_off_0;
            } else if (dir.equals("northeast")) {
                ret = R.drawable.icg_car_off_45;
            } else if (dir.equals("due east")) {
                ret = R.drawable.icg_car_off_90;
            } else if (dir.equals("southeast")) {
                ret = R.drawable.icg_car_off_135;
            } else if (dir.equals("due south")) {
                ret = R.drawable.icg_car_off_180;
            } else if (dir.equals("southwest")) {
                ret = R.drawable.icg_car_off_225;
            } else if (dir.equals("due west")) {
                ret = R.drawable.icg_car_off_270;
            } else if (dir.equals("northwest")) {
                ret = R.drawable.icg_car_off_315;
            }
        } else {
            if (dir.equals("due north")) {
                ret = R.drawable.icg_car_off_no_gps_0;
            } else if (dir.equals("northeast")) {
                ret = R.drawable.icg_car_off_no_gps_45;
            } else if (dir.equals("due east")) {
                ret = R.drawable.icg_car_off_no_gps_90;
            } else if (dir.equals("southeast")) {
                ret = R.drawable.icg_car_off_no_gps_135;
            } else if (dir.equals("due south")) {
                ret = R.drawable.icg_car_off_no_gps_180;
            } else if (dir.equals("southwest")) {
                ret = R.drawable.icg_car_off_no_gps_225;
            } else if (dir.equals("due west")) {
                ret = R.drawable.icg_car_off_no_gps_270;
            } else if (dir.equals("northwest")) {
                ret = R.drawable.icg_car_off_no_gps_315;
            }
        }
        return ret;
    }

    /**
     * Each request passes one of these codes to HttpRequest, and onResponse gets it back to tell
     * the replies apart, so the values must stay distinct.
     */
    private final int STEP_LOCATION = 0, STEP_ADDRESS = 1, STEP_COMMAND = 2, STEP_LOGOUT = 5, STEP_SHARE = 3, STEP_CLEAR_SHARE = 4;

    TrackMenuDialog trackMenu;

    /**
     * Cancels any open menu first so only one shows at a time. device must be non-null because its
     * name titles the dialog. onCreate wires this to the map mode listener only when MapTypeInt is
     * 3.
     */
    private void showTrackMenu() {
        if (trackMenu != null)
            trackMenu.cancel();
        trackMenu = new TrackMenuDialog(activity, device.getDeviceName());
        trackMenu.show();
        trackMenu.item1.setText(R.string.HistoryTrack);
        trackMenu.item2.setText(R.string.ElectricFence);
        trackMenu.item3.setText(R.string.More);
        trackMenu.item1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackMenu.cancel();
                startActivity(new Intent(activity, HistoryTrack.class));
            }
        });
        trackMenu.item2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                trackMenu.cancel();
                startActivity(new Intent(activity, Fence.class));
            }
        });
        trackMenu.item3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                trackMenu.cancel();
                startActivity(new Intent(activity, More.class));
            }
        });
    }

    /**
     * Inflates a new info-window layout on every call and rebinds infoView and the three buttons
     * to it, so text set before a call lands on the discarded view. The three buttons are sent to
     * onClick.
     */
    private void bindInfoView() {
        infoLayout = activity.getLayoutInflater().inflate(R.layout.mapinforwindow, null);
        infoView = (TextView) infoLayout.findViewById(R.id.MapInfoWindowTV);
        historyButton = (Button) infoLayout.findViewById(R.id.MapInfoWindowHistoryBtn);
        fenceButton = (Button) infoLayout.findViewById(R.id.MapInfoWindowFenceBtn);
        moreButton = (Button) infoLayout.findViewById(R.id.MapInfoWindowMoreBtn);
        historyButton.setOnClickListener(this);
        fenceButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        // In login mode 2 two child views are hidden; in any other mode, map type 3 hides one view
        // and shows another.
        if (AppPrefs.getInstance().getInt("LoginMode") == 2) {
            infoLayout.findViewById(2131165454).setVisibility(View.GONE);
            infoLayout.findViewById(2131165708).setVisibility(View.GONE);
        } else {
            if (AppPrefs.getInstance().getInt("MapTypeInt") == 3) {
                infoLayout.findViewById(2131165454).setVisibility(View.INVISIBLE);
                infoLayout.findViewById(2131165627).setVisibility(View.VISIBLE);
            }
        }
    }

    private void registerUnreadReceiver() {
        // The action must match the sending side exactly. Priority 5 orders this receiver among
        // others only for ordered broadcasts.
        IntentFilter filter = new IntentFilter("CAY.BrodcastForUnreadMsg");
        filter.setPriority(5);
        // From Android 8.0 the overload with the RECEIVER_EXPORTED flag is used, which lets
        // broadcasts from outside the app reach the receiver; older versions use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(this.unreadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(this.unreadReceiver, filter);
        }
    }

    private void applyTheme() {
        // Runs in onCreate and again in every onResume, so a skin changed on another screen shows
        // when the user returns.
        findViewById(R.id.TitleBarBackGroundIV).setBackgroundResource(App.getInstance().getSkin().getTitleBarBackground());
        findViewById(R.id.MapTabIV).setBackgroundResource(App.getInstance().getSkin().getTabBackground());
    }

    private void checkLocationPermissions() {
        // Runtime permission requests exist only from Android 6.0; on older versions permissions
        // are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // 定义要检查的权限列表
        String[] permissions = {
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.POST_NOTIFICATIONS,
        };

        // 如果没有权限，则请求权限
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permissions, permissionRequestCode);
            return;
        }
    }

    // 刷新设备信息
    private void refreshInfoText() {
        // Maps the server course string to a localized direction label. A course outside the eight
        // values leaves the label empty.
        String dir = "";
        // Must run before anything touches infoView so the text goes to the new layout that
        // getInfoWindow returns.
        bindInfoView();
        if (device.getCourse().equals("due north")) {
            dir = getResources().getText(R.string.North).toString();
        } else if (device.getCourse().equals("northeast")) {
            dir = getResources().getText(R.string.NorthEast).toString();
        } else if (device.getCourse().equals("due east")) {
            dir = getResources().getText(R.string.East).toString();
        } else if (device.getCourse().equals("southeast")) {
            dir = getResources().getText(R.string.SouthEast).toString();
        } else if (device.getCourse().equals("due south")) {
            dir = getResources().getText(R.string.South).toString();
        } else if (device.getCourse().equals("southwest")) {
            dir = getResources().getText(R.string.SouthWest).toString();
        } else if (device.getCourse().equals("due west")) {
            dir = getResources().getText(R.string.West).toString();
        } else if (device.getCourse().equals("northwest")) {
            dir = getResources().getText(R.string.NorthWest).toString();
        }
        String sts = "";
        // Offline and Stop get a parenthesized duration from DateUtil.formatDuration when
        // CarStopTime is non-zero, so "0" adds no suffix. CarStopTime must parse as a double or
        // Double.valueOf throws NumberFormatException. Statuses outside the five handled ones
        // leave the label empty.
        if (device.getCarNowStatus().equals("Offline")) {
            sts = getResources().getText(R.string.OffLine).toString();
            if (Double.valueOf(device.getCarStopTime()).doubleValue() != 0) {
                sts += "(" + DateUtil.formatDuration(Double.valueOf(device.getCarStopTime())) + ")";
            }

        } else if (device.getCarNowStatus().equals("Move")) {
            sts = getResources().getText(R.string.Moving).toString();
        } else if (device.getCarNowStatus().equals("Stop")) {
            sts = getResources().getText(R.string.Parking).toString();
            if (Double.valueOf(device.getCarStopTime()).doubleValue() != 0)
                sts += "(" + DateUtil.formatDuration(Double.valueOf(device.getCarStopTime())) + ")";
        } else if (device.getCarNowStatus().equals("LoggedOff")) {
            sts = getResources().getText(R.string.LoggedOff).toString();
        } else if (device.getCarNowStatus().equals("Arrears")) {
            sts = getResources().getText(R.string.Arrears).toString();
        }
        // Built line by line: name, status, the optional raw status text, local time, speed only
        // while moving, then direction. The address line is added separately so the address
        // handlers can reuse this prefix.
        infoText = device.getDeviceName() + "\n";
        infoText += getResources().getString(R.string.Status) + getResources().getString(R.string.Colon) + sts + "\n";
        if (!TextUtils.isEmpty(device.getStatus())) {
            infoText += device.getStatus() + "\n";
        }
        infoText += getResources().getString(R.string.Time) + getResources().getString(R.string.Colon) + DateUtil.toLocalTime(device.getDeviceUtcDate()) + "\n";

        if (device.getCarNowStatus().equals("Move")) {
            // Speed must parse as a float. A moving device reporting 0 gets no speed line, and the
            // "km/h" unit is added here.
            if (Float.valueOf(device.getSpeed()).floatValue() != 0.0) {
                infoText += getResources().getString(R.string.Speed) + getResources().getString(R.string.Colon) + device.getSpeed() + "km/h\n";
            }
        }

        infoText += getResources().getString(R.string.Direction) + getResources().getString(R.string.Colon) + dir + "\n";
        // The device address only decides between GPSDown and the text; the text shown is the
        // cached address field, which the address handlers fill.
        if (TextUtils.isEmpty(device.getAddress())) {
            infoView.setText(infoText + getResources().getString(R.string.Address) + getResources().getString(R.string.Colon) + getResources().getString(R.string.GPSDown));
        } else {
            infoView.setText(infoText + getResources().getString(R.string.Address) + getResources().getString(R.string.Colon) + address);
        }
    }

    // 刷新未读消息数
    private void refreshUnreadCount() {
        // Reads the per-device unread count from user preferences. A count above 99 shows "99+", 1
        // to 99 shows the number (7 shows "7"), and 0 or less hides the badge.
        if (AppPrefs.getInstance().getUserInt("UnReadMsg", deviceId) > 0) {
            if (AppPrefs.getInstance().getUserInt("UnReadMsg", deviceId) > 99) {
                unreadBadge.setText("99+");
            } else {
                unreadBadge.setText(String.valueOf(AppPrefs.getInstance().getUserInt("UnReadMsg", deviceId)));
            }
            unreadBadge.setVisibility(View.VISIBLE);
        } else {
            unreadBadge.setVisibility(View.GONE);
        }
    }

    // 更新地图界面
    private void initMapFragment() {
        // The fragment replaces whatever is in MapContainer. commit is asynchronous, but the
        // mapFragment reference can be used at once, which is how onCreate attaches listeners
        // right after this call.
        mapFragment = new YWMap();
        Bundle b = new Bundle();
        b.putString("key", "");
        mapFragment.setArguments(b);
        getSupportFragmentManager().beginTransaction().replace(R.id.MapContainer, mapFragment).commit();
    }

    private void unregisterUnreadReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch lets onDestroy finish either way.
        try {
            unregisterReceiver(this.unreadReceiver);
        } catch (Exception ex) {

        }
    }

    private void clearShareUrl() {
        // The reply is routed back to onResponse under STEP_CLEAR_SHARE, which checks its "state"
        // field.
        HttpRequest req = new HttpRequest(activity, "http://share.example:8083/ajax/openapi.asmx", STEP_CLEAR_SHARE, true, "ClearShareURL");
        HashMap<String, Object> params = new HashMap<>();
        params.put("DeviceID", deviceId);
        params.put("TypeID", 0);
        params.put("Key", "YOUR_API_KEY");
        req.setOnResponseListener(this);
        req.send(params);
    }

    // 获取设备地址
    private void loadAddress() {
        // A Chinese UI language asks the server's GetAddress service, whose reply returns as
        // STEP_ADDRESS. Any other language uses the map's own geocoder with the default locale.
        if (getResources().getConfiguration().locale.getLanguage().equals("zh")) {
            HttpRequest request = new HttpRequest(activity, STEP_ADDRESS, false, "GetAddress");
            HashMap<String, Object> params = new HashMap<>();
            params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
            params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
            params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
            params.put("deviceId", device.getDeviceID());
            params.put("lat", String.valueOf(device.getLatitude()));
            params.put("lng", String.valueOf(device.getLongitude()));
            params.put("mapType", AppPrefs.getInstance().getString("MapType"));
            params.put("language", java.util.Locale.getDefault().toString());
            request.setOnResponseListener(this);
            request.send(params);
        } else {
            // The result is stored on device, then handed to addressHandler so the text is changed
            // on that handler's thread. It is passed on only when the device ID still equals this
            // screen's deviceId.
            mapFragment.getAddress(device.getLatitude(), device.getLongitude(), Locale.getDefault().toString(), new YWMap.AddressCallback() {
                @Override
                public void onAddress(String str) {
                    device.setAddress(str.trim());
                    if (device.getDeviceID() == deviceId) {
                        Message msg = new Message();
                        msg.obj = str;
                        addressHandler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * Coordinates used for the last address lookup. onResponse compares each new fix against them
     * to avoid repeated lookups for a device that has not moved.
     */
    YWLatLng lastQueryPoint = new YWLatLng();
    /**
     * Created with the no-argument constructor during field setup, so it is bound to the thread
     * that builds the activity. Each message carries an address string that becomes the cached
     * address and the info window's address line. Exceptions are logged so a failed update cannot
     * crash the handler.
     */
    private Handler addressHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                if (!TextUtils.isEmpty(String.valueOf(msg.obj))) {
                    address = String.valueOf(msg.obj);
                    device.setAddress(address);
                    infoView.setText(infoText + getResources().getString(R.string.Address) + getResources().getString(R.string.Colon) + address);
                } else {
                    infoView.setText(infoText + getResources().getString(R.string.Address) + getResources().getString(R.string.Colon) + getResources().getString(R.string.GPSDown));
                }
                if (isFollowingCamera)
                    mapFragment.showInfoWindow(deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 加载设备当前位置信息
    private void loadDeviceStatus() {
        // Polling stops while isResumed is false. It is still false during onCreate, so the call
        // made there returns at once, and the first real request comes from onResume through
        // refreshTimer.onFinish.
        if (!isResumed)
            return;
        HttpRequest request = new HttpRequest(activity, STEP_LOCATION, false, "GetLocation");
        HashMap<String, Object> params = new HashMap<>();
        params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
        params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
        params.put("deviceId", deviceId);
        params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
        params.put("mapType", AppPrefs.getInstance().getString("MapType"));
        params.put("language", java.util.Locale.getDefault().toString());
        request.setOnResponseListener(this);
        request.send(params);
    }

    private void openNavigation() {
        // Uses the OLat/OLng pair rather than Latitude/Longitude to build a geo: URI for an
        // external map app. When no app can handle it, startActivity throws
        // ActivityNotFoundException, which becomes a toast.
        if (device == null) {
            return;
        }

        try {
            Uri gmmIntentUri = Uri.parse("geo:" + device.getOLat() + "," + device.getOLng());
            startActivity(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
        } catch (ActivityNotFoundException e) {
            ToastUtil.makeText(R.string.NotInstallMap).show();
        }
    }

    /**
     * shareUrl is cleared first so an earlier link cannot be reused. term is the value chosen in
     * the share dialog, the start and end times are sent empty, and the reply returns as
     * STEP_SHARE.
     */
    private void saveShareUrl(int term) {
        shareUrl = "";
        HttpRequest req = new HttpRequest(activity, "http://share.example:8083/ajax/openapi.asmx", STEP_SHARE, true, "SaveShareURL");
        HashMap<String, Object> params = new HashMap<>();
        params.put("DeviceID", deviceId);
        params.put("TypeID", 0);
        params.put("StartTime", "");
        params.put("EndTime", "");
        params.put("Term", term);
        params.put("Key", "YOUR_API_KEY");
        req.setOnResponseListener(this);
        req.send(params);
    }

    // 发送命令
    private void sendCommand(String fun, String cmd, int ver) {
        HttpRequest req = new HttpRequest(activity, STEP_COMMAND, true, "SendCommand");
        HashMap<String, Object> params = new HashMap<>();
        params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
        params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
        params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
        params.put("deviceId", deviceId);
        params.put("commandType", fun);
        params.put("commandParam", cmd);
        req.setOnResponseListener(this);
        req.send(params);
    }

    private void showShareDialog() {
        // Cancels any earlier share dialog so a second tap does not stack dialogs.
        if (shareDialog != null) {
            shareDialog.cancel();
        }
        View v = getLayoutInflater().inflate(R.layout.share_track_v5, null);
        shareDialog = new Dialog(this, R.style.Theme_CustomDialog);
        shareDialog.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Full width and content height are set here but only applied by onWindowAttributesChanged
        // just before show.
        WindowManager.LayoutParams lp = shareDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        final RadioGroup rg1 = (RadioGroup) v.findViewById(R.id.ShareTrackRG1);
        final RadioGroup rg2 = (RadioGroup) v.findViewById(R.id.ShareTrackRG2);
        // Hides the only option whose term is 0, so that term cannot be picked from this dialog.
        View rgNo = v.findViewById(R.id.ShareTrackRG2RB4);
        rgNo.setVisibility(View.GONE);
        // One linker serves both groups so they behave as a single choice: checking in one group
        // clears the other.
        RadioGroupLinker radioGroupLinker = new RadioGroupLinker(rg1, rg2);
        rg1.setOnCheckedChangeListener(radioGroupLinker);
        rg2.setOnCheckedChangeListener(radioGroupLinker);
        Button cancelBtn = (Button) v.findViewById(R.id.ShareTrackV5CancelBtn);
        Button okBtn = (Button) v.findViewById(R.id.ShareTrackV5OKBtn);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.cancel();
            }
        });

        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first group gives 1, 2, 3, 5 or 10 and the second gives 24, 48 or 72. The
                // linker leaves at most one group checked, and the second switch wins if both
                // somehow are. With nothing checked, Term stays 0. For example, ShareTrackRG2RB2
                // checked sends 48.
                int Term = 0;
                switch (rg1.getCheckedRadioButtonId()) {
                    case R.id.ShareTrackRG1RB2:
                        Term = 1;
                        break;
                    case R.id.ShareTrackRG1RB3:
                        Term = 2;
                        break;
                    case R.id.ShareTrackRG1RB4:
                        Term = 3;
                        break;
                    case R.id.ShareTrackRG1RB5:
                        Term = 5;
                        break;
                    case R.id.ShareTrackRG1RB6:
                        Term = 10;
                        break;
                }
                switch (rg2.getCheckedRadioButtonId()) {
                    case R.id.ShareTrackRG2RB1:
                        Term = 24;
                        break;
                    case R.id.ShareTrackRG2RB2:
                        Term = 48;
                        break;
                    case R.id.ShareTrackRG2RB3:
                        Term = 72;
                        break;
                    case R.id.ShareTrackRG2RB4:
                        Term = 0;
                        break;
                }
                if (Term == -1)
                    return;
                saveShareUrl(Term);
                shareDialog.cancel();
            }
        });

        TextView cancelShareBtn = (TextView) v.findViewById(R.id.ShareTrackV5CancelShareBtn);
        cancelShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share dialog closes at once whatever the user then answers; clearShareUrl
                // runs only when the confirm dialog's OK is pressed.
                final ConfirmDialog cd = new ConfirmDialog(activity, R.string.ConfirmCancelShare);
                cd.show();
                cd.okButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View confirmView) {
                        clearShareUrl();
                        cd.cancel();
                    }
                });
                shareDialog.cancel();
            }
        });

        // Applies the width and height set above before the dialog is shown.
        shareDialog.onWindowAttributesChanged(lp);
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();
    }

    // 响应网络请求
    @Override
    public void onResponse(String method, int step, String body) {
        // Dispatches on the step code of the request. JSONException from any step is logged and
        // dropped. Other exceptions, such as NumberFormatException from the logout body, are not
        // caught here.
        try {
            if (step == STEP_LOGOUT) {
                // The logout reply is a plain integer, not JSON. Only 0 continues. It then wipes
                // stored credentials, auto-login flags, the server settings and, in login mode 2,
                // the selected devices. After that it finishes all activities, resets App, stops
                // MService and starts Loading in a new task.
                int result = Integer.parseInt(body);
                if (result != 0) {
                    return;
                }
                AppPrefs.getInstance().setBoolean("LoginAuto", false);
                AppPrefs.getInstance().setBoolean("IMEIRemPwd", false);
                AppPrefs.getInstance().setBoolean("CarPlateRemPwd", false);
                AppPrefs.getInstance().setBoolean("UserRemPwd", false);
                AppPrefs.getInstance().setString("LoginUser", "");
                AppPrefs.getInstance().setString("LoginUserPwd", "");
                AppPrefs.getInstance().setString("LoginIMEI", "");
                AppPrefs.getInstance().setString("LoginIMEIPwd", "");
                AppPrefs.getInstance().setString("LoginCarPlate", "");
                AppPrefs.getInstance().setString("LoginCarPlatePwd", "");
                AppPrefs.getInstance().setString("Server", "");
                AppPrefs.getInstance().setString("ServerPath", "");
                if (AppPrefs.getInstance().getInt("LoginMode") == 2) {
                    AppPrefs.getInstance().setUserString("SelectDevices", AppPrefs.getInstance().getInt("SelectUserID"), "");
                }
                App.getInstance().finishActivities();
                App.reset();
                activity.stopService(new Intent(activity, com.yw.cay.service.MService.class));
                Intent intent = new Intent(activity, Loading.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            } else {
                // Every other step expects a JSON object body.
                JSONObject jo = new JSONObject(body);
                if (step == STEP_LOCATION) {
                    // Only Code 1 replaces device. For any other code the old device stays, and
                    // the recenter step after this block can still move the map to its position.
                    int ret = jo.getInt("Code");
                    if (ret == 1) {
                        device = new DeviceInfo2();
                        device.setDeviceID(jo.getInt("DeviceID"));
                        device.setDeviceName(jo.getString("DeviceName"));
                        device.setDeviceUtcDate(jo.getString("DeviceUtcDate"));
                        device.setLatitude(jo.getDouble("Latitude"));
                        device.setLongitude(jo.getDouble("Longitude"));
                        device.setOLat(jo.getDouble("OLat"));
                        device.setOLng(jo.getDouble("OLng"));
                        device.setCourse(jo.getString("Course"));
                        device.setSpeed(jo.getString("Speed"));
                        device.setCarNowStatus(jo.getString("CarNowStatus"));
                        device.setStatus(jo.getString("Status"));
                        device.setCarStopTime(jo.getString("CarStopTime"));
                        // The new device passes through DeviceStatusParser before any of its
                        // fields are read below.
                        DeviceStatusParser dsp = new DeviceStatusParser();
                        dsp.parse(device);

                        // Same point as the last lookup with an address cached: the cache is
                        // reused. Same point but no address yet: the lookup is retried. A new
                        // point: it is recorded and looked up. For example, a device still at the
                        // last queried point with address "X" makes no request.
                        if (lastQueryPoint.latitude == device.getLatitude() && lastQueryPoint.longitude == device.getLongitude()) {
                            if (TextUtils.isEmpty(address)) {
                                loadAddress();
                                lastQueryPoint.latitude = device.getLatitude();
                                lastQueryPoint.longitude = device.getLongitude();
                            } else {
                                device.setAddress(address);
                            }
                        } else {
                            lastQueryPoint.latitude = device.getLatitude();
                            lastQueryPoint.longitude = device.getLongitude();
                            loadAddress();
                        }
                        // Order matters: the new point is added first, then clearOverlays removes
                        // every marker and line, so the track, device marker, center marker and
                        // distance line must all be redrawn after it.
                        addTrackPoint(device);// 添加轨迹点
                        mapFragment.clearOverlays();// 清除地图图层
                        drawTrack();// 画轨迹线
                        // The marker ID is the DeviceID as a string. The marker-click listener and
                        // the info window adapter parse it back with Integer.valueOf.
                        mapFragment.addDeviceMarker(device.getLatitude(), device.getLongitude(), getStatusIconRes(device.getCarNowStatus(), device.getCourse()), String.valueOf(jo.getInt("DeviceID")), false);

                        // The center marker is re-added because clearOverlays removed it.
                        // Distances over 1000 m show whole kilometres rounded half up, for example
                        // 2500 m gives 2.5 and shows "3km". Shorter ones show truncated metres:
                        // exactly 1000 shows "1000m" and 999.7 shows "999m".
                        if (hasMapCenter) {// 标识当前点击的坐标
                            mapFragment.addMarker(centerLat, centerLng, R.drawable.start, getResources().getString(R.string.Center), false);
                            if (device != null) {
                                if (isShowingDistance) {// 显示距离控制
                                    double lat = device.getLatitude(), lng = device.getLongitude();
                                    // 画线
                                    mapFragment.drawLine(new YWLatLng(centerLat, centerLng), new YWLatLng(lat, lng));
                                    // 计算距离
                                    double distance = mapFragment.getDistance(new YWLatLng(centerLat, centerLng), new YWLatLng(lat, lng));
                                    distanceView.setVisibility(View.VISIBLE);
                                    if (distance > 1 * 1000) {
                                        BigDecimal bd = new BigDecimal(String.valueOf(distance / 1000));
                                        bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
                                        String dis = bd + "km";
                                        distanceView.setText(getResources().getString(R.string.Distance) + getResources().getString(R.string.Colon) + dis);
                                    } else {
                                        String dis = String.valueOf((int) distance) + "m";
                                        distanceView.setText(getResources().getString(R.string.Distance) + getResources().getString(R.string.Colon) + dis);
                                    }
                                } else {
                                    distanceView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                        // The camera moves on the first successful reply or while the device lock
                        // is on. The isFirstLoad argument is true only that first time, and it is
                        // cleared afterwards.
                        if (isFirstLoad || isDeviceLocked) {
                            // 移动到设备位置
                            mapFragment.moveTo(device.getLatitude(), device.getLongitude(), isFirstLoad);
                            isFirstLoad = false;
                        }
                        if (isFollowingCamera)
                            mapFragment.showInfoWindow(deviceId);
                    }
                    // Runs for every location reply, success or not. Unless the map center is
                    // locked, the camera follows the last known device position on each refresh.
                    if (!isMapLocked && device != null)
                        mapFragment.moveTo(device.getLatitude(), device.getLongitude(), isFirstLoad);// 移动地图控制
                } else if (step == STEP_ADDRESS) {
                    // On Code 1 with a non-empty address it is cached and shown; otherwise GPSDown
                    // is shown. refreshInfoText then rebuilds the whole window on a new layout, so
                    // the address line that finally appears comes from the cached address or from
                    // GPSDown.
                    if (jo.getInt("Code") == 1) {
                        if (!TextUtils.isEmpty(jo.getString("Address"))) {
                            address = jo.getString("Address");
                            device.setAddress(jo.getString("Address"));
                            infoView.setText(infoText + getResources().getString(R.string.Address) + getResources().getString(R.string.Colon) + device.getAddress());
                        } else {
                            infoView.setText(infoText + getResources().getString(R.string.Address) + getResources().getString(R.string.Colon) + getResources().getString(R.string.GPSDown));
                        }
                    } else {
                        infoView.setText(infoText + getResources().getString(R.string.Address) + getResources().getString(R.string.Colon) + getResources().getString(R.string.GPSDown));
                    }
                    refreshInfoText();
                    if (isFollowingCamera)
                        mapFragment.showInfoWindow(deviceId);
                } else if (step == STEP_COMMAND) {
                    // Code 1 means the command was sent, 13 means the device does not support it,
                    // and any other code is reported as a failure.
                    int code = jo.getInt("Code");
                    if (code == 1) {
                        ToastUtil.makeText(R.string.SendCommandSuccess).show();
                    } else if (code == 13) {
                        ToastUtil.makeText(R.string.NotSupport).show();
                    } else {
                        ToastUtil.makeText(R.string.SendCommandFailed).show();
                    }
                } else if (step == STEP_SHARE) {
                    // state 0 means success. The "$$" marker in SharingTrackInfo is replaced with
                    // the configured device name, the returned url is appended, and the text goes
                    // to a system share chooser. Other states do nothing.
                    int state = jo.getInt("state");
                    if (state == 0) {
                        shareUrl = jo.getString("url");
                        String content = getString(R.string.SharingTrackInfo);
                        content = content.replace("$$", deviceConfig.getName());
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, content + shareUrl);
                        startActivity(Intent.createChooser(intent, getString(R.string.ShareDeviceInfo)));
                    }
                } else if (step == STEP_CLEAR_SHARE) {
                    // Only state 0 gives feedback; any other state is silent.
                    int state = jo.getInt("state");
                    if (state == 0) {
                        ToastUtil.makeText(R.string.CancelShareSuccess).show();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.AppTitleSettingIB:// 设置
                // In login mode 2 this button shows a logout image (set in onCreate) and only
                // finishes the screen; otherwise it opens settings.
                if (AppPrefs.getInstance().getInt("LoginMode") == 2) {
                    this.finish();
                } else {
                    startActivity(new Intent(activity, Setting.class));
                    overridePendingTransition(R.anim.out_to_top, R.anim.in_from_bottom);
                }
                break;
            case 2131165314:// 消息中心
                // The unread count for this device is reset to 0 before the message center opens,
                // so the badge is empty on return.
                AppPrefs.getInstance().setUserInt("UnReadMsg", deviceId, 0);
                startActivity(new Intent(activity, MsgCenter.class));
                overridePendingTransition(2130771985, 2130771986);
                break;
            case R.id.MainUILockMapCenterIB:// 锁定地图中心
                // Does nothing until a map tap has set a center. With the center lock on, a click
                // restores the default icons, clears the lock and re-enables gestures. Without it,
                // the click pans to the center unless the device lock is on, and zooms when the
                // current zoom is below 12.
                if (hasMapCenter) {
                    if (isMapLocked) {
                        ((ImageButton) findViewById(R.id.MainUILockMapCenterIB)).setImageResource(R.drawable.lock_center_b);
                        ((ImageButton) findViewById(R.id.MainUIFollowDeviceIB)).setImageResource(R.drawable.follow_device_b);
                        ((ImageButton) findViewById(R.id.MainUIDistanceIB)).setImageResource(R.drawable.distance_b);
                        isMapLocked = false;
                        mapFragment.setGesturesEnabled(true);
                    } else {
                        if (!isDeviceLocked)
                            mapFragment.moveTo(centerLat, centerLng, mapFragment.getZoom() < 12);
                    }
                }
                break;
            case R.id.MainUIFollowDeviceIB:// 跟随设备
                // Mirrors the center-lock case: a click with the device lock on releases it and
                // re-enables gestures. Otherwise it pans to the device unless the center lock is
                // on.
                if (device != null) {
                    if (isDeviceLocked) {
                        ((ImageButton) findViewById(R.id.MainUILockMapCenterIB)).setImageResource(R.drawable.lock_center_b);
                        ((ImageButton) findViewById(R.id.MainUIFollowDeviceIB)).setImageResource(R.drawable.follow_device_b);
                        ((ImageButton) findViewById(R.id.MainUIDistanceIB)).setImageResource(R.drawable.distance_b);
                        isDeviceLocked = false;
                        mapFragment.setGesturesEnabled(true);
                    } else {
                        if (!isMapLocked)
                            mapFragment.moveTo(device.getLatitude(), device.getLongitude(), mapFragment.getZoom() < 12);
                    }
                }
                break;
            case R.id.MainUIDistanceIB:// 测距
                // The distance toggle is ignored while either lock is on. Switching off removes
                // the line and hides the label; switching on draws the line and shows the
                // formatted distance from the center.
                if (isMapLocked || isDeviceLocked)
                    return;
                if (isShowingDistance) {
                    isShowingDistance = false;
                    mapFragment.removeLine();
                    distanceView.setVisibility(View.INVISIBLE);
                } else if (device != null) {
                    isShowingDistance = true;
                    double lat = device.getLatitude(), lng = device.getLongitude();
                    // 画线
                    mapFragment.drawLine(new YWLatLng(centerLat, centerLng), new YWLatLng(lat, lng));
                    // 计算距离
                    double distance = mapFragment.getDistance(new YWLatLng(centerLat, centerLng), new YWLatLng(lat, lng));
                    distanceView.setVisibility(View.VISIBLE);
                    if (distance > 1 * 1000) {
                        BigDecimal bd = new BigDecimal(String.valueOf(distance / 1000));
                        bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
                        String dis = bd + "km";
                        distanceView.setText(getResources().getString(R.string.Distance) + getResources().getString(R.string.Colon) + dis);
                    } else {
                        String dis = String.valueOf((int) distance) + "m";
                        distanceView.setText(getResources().getString(R.string.Distance) + getResources().getString(R.string.Colon) + dis);
                    }
                }
                // Runs for both toggle directions and fits the device and the center into view.
                // Without a map tap the center is still (0.0, 0.0).
                List<YWLatLng> latLngs = new ArrayList<YWLatLng>();
                if (device != null) {
                    latLngs.add(new YWLatLng(device.getLatitude(), device.getLongitude()));
                }
                latLngs.add(new YWLatLng(centerLat, centerLng));
                mapFragment.showPoints(latLngs);
                break;
            case R.id.MainUIMapZoomInIB:// 放大
                mapFragment.zoomIn();
                break;
            case R.id.MainUIMapZoomOutIB:// 缩小
                mapFragment.zoomOut();
                break;
            case R.id.AppBarRefreshTV:// 倒数刷新
                // Calling onFinish directly fetches the location now and restarts the 15-second
                // countdown.
                refreshTimer.onFinish();
                break;
            case R.id.MapInfoWindowHistoryBtn:// 历史轨迹
                startActivity(new Intent(activity, HistoryTrack.class));
                break;
            case R.id.MapInfoWindowFenceBtn:// 电子围栏
                startActivity(new Intent(activity, Fence.class));
                break;
            case R.id.MapInfoWindowMoreBtn:// 更多
                startActivity(new Intent(activity, More.class));
                break;
            case R.id.AppBarRefreshIV:// 倒数刷新
                refreshTimer.onFinish();
                break;
            case R.id.DevicePageFollowDevice:
                // Passes the checkbox state to the map each time it is tapped.
                mapFragment.setFollowEnabled(followCheckBox.isChecked());
                break;
            case R.id.MapInfoWindowNavigationBtn:
                openNavigation();
                break;
            case R.id.AppBarCommandBtn:
                // Sends the command "CR" with an empty parameter. The button is visible only when
                // deviceConfig's command flag is 1.
                sendCommand("CR", "", 0);
                break;
            case R.id.DatailsStreetView:
                // Opens street view at the device position and needs a loaded device. The button
                // is hidden when MapTypeInt is 1.
                if (device != null) {
                    Intent intent = new Intent(activity, PanoViewNew.class);
                    intent.putExtra("lat", device.getLatitude());
                    intent.putExtra("lng", device.getLongitude());
                    startActivity(intent);
                }
                break;
            case R.id.DevicePageShareBtn:
                showShareDialog();
                break;
            case R.id.AppBarShareIB:
                showShareDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        App.getInstance().addActivity(this);
        activity = this;
        // -1 is the default for a missing extra and means fall back to the stored selection.
        deviceId = getIntent().getIntExtra("DeviceID", -1);// 设备ID的intent
        if (deviceId == -1) {
            deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
        }
        findViewById(R.id.AppTitleSettingIB).setOnClickListener(this);
        findViewById(2131165314).setOnClickListener(this);
        // 地图控制
        findViewById(R.id.MainUILockMapCenterIB).setOnClickListener(this);
        findViewById(R.id.MainUIFollowDeviceIB).setOnClickListener(this);
        findViewById(R.id.MainUIDistanceIB).setOnClickListener(this);
        findViewById(R.id.MainUIMapZoomInIB).setOnClickListener(this);
        findViewById(R.id.MainUIMapZoomOutIB).setOnClickListener(this);
        findViewById(R.id.MapInfoWindowNavigationBtn).setOnClickListener(this);
        findViewById(R.id.DatailsStreetView).setOnClickListener(this);
        findViewById(R.id.AppBarCommandBtn).setOnClickListener(this);
        findViewById(R.id.MainUILockMapCenterIB).setOnLongClickListener(this);
        findViewById(R.id.MainUIFollowDeviceIB).setOnLongClickListener(this);
        findViewById(R.id.AppBarRefreshIV).setOnClickListener(this);
        findViewById(R.id.AppBarShareIB).setOnClickListener(this);
        findViewById(R.id.DevicePageShareBtn).setOnClickListener(this);
        settingsButton = ((ImageButton) findViewById(R.id.AppTitleSettingIB));
        distanceView = (TextView) findViewById(R.id.MainUIDistanceTV);
        countdownView = (TextView) findViewById(R.id.AppBarRefreshTV);
        countdownView.setOnClickListener(this);
        unreadBadge = (TextView) findViewById(R.id.AppTitleUnReadMsgTV);
        statusView = (TextView) findViewById(R.id.TitleBarTitle);
        followCheckBox = (CheckBox) findViewById(R.id.DevicePageFollowDevice);
        followCheckBox.setOnClickListener(this);
        if (AppPrefs.getInstance().getInt("MapTypeInt") == 1) {
            findViewById(R.id.DatailsStreetView).setVisibility(View.GONE);
        }
        // Must come before loadDeviceStatus and the listener setup below, since all of them use
        // mapFragment.
        initMapFragment();
        loadDeviceStatus();
        mapFragment.setOnMapClickListener(new YWMap.MapClickListener() {
            @Override
            public void onMapClick(double lat, double lng) {
                // Taps outside valid latitude and longitude ranges are ignored. An accepted tap
                // becomes the center, gets a marker and, while the center lock is on, is panned
                // to.
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180)
                    return;
                centerLat = lat;
                centerLng = lng;
                hasMapCenter = true;
                mapFragment.addMarker(centerLat, centerLng, R.drawable.start, getResources().getString(R.string.Center), false);
                if (isMapLocked) {
                    mapFragment.moveTo(centerLat, centerLng, false);
                }
                // Updates the distance line and label for the new center only when the distance
                // toggle is on; otherwise the label is hidden.
                if (device != null) {
                    if (isShowingDistance) {// 显示距离控制
                        double deviceLat = device.getLatitude(), deviceLng = device.getLongitude();
                        // 画线
                        mapFragment.drawLine(new YWLatLng(centerLat, centerLng), new YWLatLng(deviceLat, deviceLng));
                        // 计算距离
                        double distance = mapFragment.getDistance(new YWLatLng(centerLat, centerLng), new YWLatLng(deviceLat, deviceLng));
                        distanceView.setVisibility(View.VISIBLE);
                        if (distance > 1 * 1000) {
                            BigDecimal bd = new BigDecimal(String.valueOf(distance / 1000));
                            bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
                            String dis = bd + "km";
                            distanceView.setText(getResources().getString(R.string.Distance) + getResources().getString(R.string.Colon) + dis);
                        } else {
                            String dis = String.valueOf((int) distance) + "m";
                            distanceView.setText(getResources().getString(R.string.Distance) + getResources().getString(R.string.Colon) + dis);
                        }
                    } else {
                        distanceView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        mapFragment.setOnMapReadyListener(new YWMap.MapReadyListener() {
            @Override
            public void onCreate() {
                // Turns off the map's own-location layer once the map reports it is ready.
                mapFragment.setLocationEnabled(false);
            }
        });
        // 点击标注回调
        mapFragment.setOnMarkerClickListener(new YWMap.MarkerClickListener() {
            @Override
            public boolean onMarkerClick(String markerID, boolean isShowInfoWindow) {
                // markerID must be a numeric string or Integer.valueOf throws
                // NumberFormatException. Each click rebuilds the info window and flips the follow
                // state: a click that opens the window turns following off, and the opposite click
                // turns it on.
                Integer deviceId = Integer.valueOf(markerID);
                if (deviceId == null) {
                    return isShowInfoWindow;
                }
                refreshInfoText(); // 刷新设备信息
                isFollowingCamera = !isShowInfoWindow; // 设置地图跟随状态
                return !isShowInfoWindow; // 返回结果
            }
        });


        // 显示信息窗口
        mapFragment.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(String markerID) {
                // Returns the layout that refreshInfoText has just inflated and filled, so each
                // time the window opens it gets a freshly built view.
                Integer deviceId = Integer.valueOf(markerID);
                if (deviceId == null) {
                    return null;
                }
                refreshInfoText(); // 刷新设备信息
                return infoLayout; // 返回布局
            }
        });

        if (AppPrefs.getInstance().getInt("MapTypeInt") == 3) {
            mapFragment.setMapModeListener(new YWMap.MapModeListener() {
                @Override
                public void onModeClick(int mapType) {
                    showTrackMenu();
                }
            });
        }
        // The countdown is 15000 ms long with one tick per second. It is not started here:
        // onResume starts it through onFinish.
        refreshTimer = new RefreshTimer(15000, 1000);// 实例一个15s的定时器
        // Login mode 2 shows a function-view title, a logout image on the settings button, and
        // hides the tabs and the navigation button. Other modes start MService when "IsNoti" is
        // set.
        if (AppPrefs.getInstance().getInt("LoginMode") == 2) {
            statusView.setText(R.string.FunctionView);
            settingsButton.setImageResource(R.drawable.logout_btn);
            findViewById(R.id.AppTitleTabs).setVisibility(View.GONE);
            findViewById(R.id.MapInfoWindowNavigationBtn).setVisibility(View.GONE);
        } else {// 启动消息通知
            if (AppPrefs.getInstance().getBoolean("IsNoti"))
                startService(new Intent(MainDevice.this, MService.class));
        }
        // Both share entry points are hidden here for every locale.
        findViewById(R.id.AppBarShareIB).setVisibility(View.GONE);
        findViewById(R.id.DevicePageShareBtn).setVisibility(View.GONE);

        registerUnreadReceiver();
        openMessageFromIntent();
        applyTheme();
        // deviceConfig is read for the same deviceId chosen above. A command flag of 1 shows the
        // command button; any other value hides it.
        deviceConfig = new DeviceStore().getDeviceInfo(deviceId);
        if (deviceConfig.getCommandFlag() == 1) {
            findViewById(R.id.AppBarCommandBtn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.AppBarCommandBtn).setVisibility(View.GONE);
        }
        if (!getResources().getConfiguration().locale.getLanguage().equals("zh")) {
            findViewById(R.id.AppBarShareIB).setVisibility(View.GONE);
            findViewById(R.id.DevicePageShareBtn).setVisibility(View.GONE);
        }
        // 位置&通知权限
        checkLocationPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isResumed is cleared and the receiver registered in onCreate is released.
        isResumed = false;
        unregisterUnreadReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Login mode 2 just finishes the screen. Otherwise the first press shows a toast and
        // stores the time, and a second press within 2000 ms ends the process. For example,
        // presses at t and t+1500 exit, while t+2500 shows the toast again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (AppPrefs.getInstance().getInt("LoginMode") == 2) {
                this.finish();
            } else {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    ToastUtil.makeText(R.string.ClickAgainToConfirmExitCAY).show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    setTransitionAnimation(2130771992, 2130771991);
                    System.exit(0);
                    super.onBackPressed();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press turns a lock on: it sets the flag, changes the three icons, moves the
        // camera and disables map gestures until the matching click releases it. Returning true
        // consumes the event, so no click follows. The center lock needs a tapped center; the
        // device lock needs a loaded device.
        switch (v.getId()) {
            case R.id.MainUIFollowDeviceIB:// 跟随设备
                if (device == null)
                    return true;
                isDeviceLocked = true;
                ((ImageButton) findViewById(R.id.MainUILockMapCenterIB)).setImageResource(2131099992);
                ((ImageButton) findViewById(R.id.MainUIFollowDeviceIB)).setImageResource(2131099810);
                ((ImageButton) findViewById(R.id.MainUIDistanceIB)).setImageResource(2131099990);

                mapFragment.moveTo(device.getLatitude(), device.getLongitude(), mapFragment.getZoom() < 12);
                mapFragment.setGesturesEnabled(false);
                break;
            case R.id.MainUILockMapCenterIB:// 锁定地图中心
                if (hasMapCenter) {
                    isMapLocked = true;
                    ((ImageButton) findViewById(R.id.MainUILockMapCenterIB)).setImageResource(2131099810);
                    ((ImageButton) findViewById(R.id.MainUIFollowDeviceIB)).setImageResource(2131099988);
                    ((ImageButton) findViewById(R.id.MainUIDistanceIB)).setImageResource(2131099990);
                    mapFragment.moveTo(centerLat, centerLng, mapFragment.getZoom() < 12);
                    mapFragment.setGesturesEnabled(false);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Stops polling: isResumed blocks loadDeviceStatus, and the timer is cancelled so onFinish
        // does not fire while paused.
        super.onPause();
        isResumed = false;
        refreshTimer.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 1) {
            switch (grantResults[0]) {
                case PackageManager.PERMISSION_GRANTED:
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        // isResumed must be set before onFinish, or loadDeviceStatus would return without a
        // request.
        super.onResume();
        isResumed = true;
        refreshTimer.onFinish();
        applyTheme();
        refreshUnreadCount();
    }

    /**
     * Links two RadioGroups so that at most one option across both stays checked.
     */
    class RadioGroupLinker implements OnCheckedChangeListener {
        RadioGroup rg1, rg2;
        boolean isUpdating;

        public RadioGroupLinker(RadioGroup rg1, RadioGroup rg2) {
            this.rg1 = rg1;
            this.rg2 = rg2;
        }

        // 两组单选互斥
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // clearCheck on the other group fires this listener again for that group. The
            // isUpdating guard stops the nested call from clearing the group the user just used.
            if (isUpdating)
                return;
            isUpdating = true;
            if (group == rg1)
                rg2.clearCheck();
            else
                rg1.clearCheck();
            isUpdating = false;
        }
    }

    /**
     * onFinish fetches the location and restarts the timer, giving a repeating 15-second cycle. It
     * is also called directly by onResume and the refresh buttons, and onPause cancels it.
     */
    class RefreshTimer extends CountDownTimer {

        public RefreshTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            loadDeviceStatus();
            refreshTimer.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {// 倒数
            // Shows whole seconds left as two digits; the integer division truncates, so 14350 ms
            // shows "14" and 5200 ms shows "05".
            DecimalFormat format = new DecimalFormat("00");
            countdownView.setText(String.valueOf(format.format(millisUntilFinished / 1000)));
        }
    }
}
