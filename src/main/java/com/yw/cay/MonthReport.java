/*
 * Monthly report screen for one device. It sends GetOBDReport for a yyyy/MM month and fills six
 * text fields from the reply. The device comes from the "DeviceID" intent extra, or from the
 * SelectDeviceID preference when the extra is absent. The month starts at the current one; the
 * previous and next buttons shift it by one and send the request again, and forward steps stop at
 * the current month. A reply whose Code is not 1 shows a toast and puts "-" in every field.
 */
package com.yw.cay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.yw.utils.App;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppPrefs;
import app.support.DateUtil;
import app.support.HttpRequest;
import ui.ToastUtil;

public class MonthReport extends BaseActivity implements View.OnClickListener,
		HttpRequest.ResponseListener {

	/**
	 * Passed as the request step and checked in onResponse, so only replies to this request are
	 * handled.
	 */
	private final int reportType = 0;

	private Activity activity;

	private int deviceId;
	TextView mileageText;
	TextView timeText;
	TextView fuelText;
	TextView overAccelerationText;
	TextView overDecelerationText;
	TextView averageSpeedText;
	String reportMonth;
	private Button monthButton;
	/**
	 * Uses the same yyyy/MM pattern as shiftMonth. The forward check compares these strings with
	 * DateUtil.getCurrentMonth, so the two must produce the same form.
	 */
	SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy/MM");

	/**
	 * typeID is fixed at 2, and StartDates carries the selected month string, such as the one
	 * shown on monthButton.
	 */
	private void requestReport() {
		HttpRequest request = new HttpRequest(activity, reportType, false,
				"GetOBDReport");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		map.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		map.put("deviceId", deviceId);
		map.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		map.put("typeID", 2);
		map.put("StartDates", reportMonth);
		// Zone plus DST offset in ms, converted to minutes and sent as hours:minutes. A +5:30 zone
		// gives 330, so "5:30"; a -5 h zone gives "-5:00" and a -3:30 zone "-3:30".
		int zoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
		int dstOffset = Calendar.getInstance().get(Calendar.DST_OFFSET);
		int offset = (zoneOffset + dstOffset) / 60 / 1000;
		int hour = offset / 60;
		map.put("GMT", hour + ":"
				+ String.format("%02d", Math.abs(offset - hour * 60)));
		request.setOnResponseListener(this);
		request.send(map);
	}

	/**
	 * Parses the yyyy/MM text, lets Calendar add the months and formats the result, so shifting a
	 * December by 1 gives January of the next year. If parsing fails, the input is returned
	 * unchanged.
	 */
	private String shiftMonth(String month, int shift) {
		String result = month;
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM");
		Calendar currentMonth = Calendar.getInstance();
		try {
			currentMonth.setTime(dateFormat.parse(month));
			currentMonth.add(Calendar.MONTH, shift);
			result = dateFormat.format(currentMonth.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}

	private void applyTheme() {
		findViewById(R.id.main).setBackgroundResource(App.getInstance().getSkin().getPageBackground());
		findViewById(R.id.month_layout).setBackgroundResource(App.getInstance().getSkin().getBarBackground());
	}

	@Override
	public void onResponse(String method, int step, String result) {
		try {
			JSONObject rootObject = new JSONObject(result);
			if (step == reportType) {
				if (rootObject.getInt("Code") == 1) {
					// The reply's field names are used as they stand. Units are appended to
					// distance, average speed and fuel only.
					timeText.setText(rootObject.getString("jssj"));
					mileageText.setText(rootObject.getString("distance") + " "
							+ "KM");
					averageSpeedText.setText(rootObject.getString("avgSpeed")
							+ " " + "KM/H");
					fuelText.setText(rootObject.getString("avgOil") + " " + "L");
					overDecelerationText.setText(rootObject
							.getString("shacheCount"));
					overAccelerationText.setText(rootObject
							.getString("jiasuCount"));
				} else {
					ToastUtil.makeText(2131427628).show();
					timeText.setText("-");
					mileageText.setText("-");
					averageSpeedText.setText("-");
					fuelText.setText("-");
					overDecelerationText.setText("-");
					overAccelerationText.setText("-");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.shift_month:
			// The plain string comparison blocks moving past the current month. Stepping backward
			// has no lower limit.
			if (!reportMonth.equals(DateUtil.getCurrentMonth())) {
				reportMonth = shiftMonth(reportMonth, 1);
				requestReport();
				monthButton.setText(reportMonth);
			}
			break;
		case R.id.prev_month:
			reportMonth = shiftMonth(reportMonth, -1);
			requestReport();
			monthButton.setText(reportMonth);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131296337);
		App.getInstance().addActivity(this);
		activity = this;

		Intent intent = getIntent();

		// -1 marks the extra as absent, which sends the lookup to the saved SelectDeviceID.
		deviceId = intent.getIntExtra("DeviceID", -1);

		if (deviceId == -1) {
			deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
		}

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(2131165314).setOnClickListener(this);
		findViewById(R.id.prev_month).setOnClickListener(this);
		findViewById(R.id.shift_month).setOnClickListener(this);

		timeText = (TextView) findViewById(R.id.report_time_text);
		mileageText = (TextView) findViewById(R.id.report_distance_text);
		fuelText = (TextView) findViewById(R.id.report_fuel_text);
		overAccelerationText = (TextView) findViewById(R.id.report_over_accelerate_text);
		overDecelerationText = (TextView) findViewById(R.id.report_over_decelerate_text);
		averageSpeedText = (TextView) findViewById(R.id.average_speed_text);

		monthButton = (Button) findViewById(R.id.month);
		monthButton.setOnClickListener(this);
		// The first report is for the current month, formatted with monthFormat.
		reportMonth = monthFormat.format(new Date());
		monthButton.setText(reportMonth);

		applyTheme();
		requestReport();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes this screen only on its down action, and true stops further
		// handling of that key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
