/*
 * Shows a one-day driving report for a device, starting with today. The date can be moved with the
 * previous and next buttons or picked through CalendarView, and each change stores startDate,
 * calls requestReport and relabels the date button. onResponse fills six text views from the
 * GetOBDReport reply, or sets them to "-" when the server returns no report. Today's date is
 * labelled with an added "today" string.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppPrefs;
import app.support.DateUtil;
import app.support.HttpRequest;
import app.support.HttpRequest.ResponseListener;
import ui.ToastUtil;

public class DayReport extends BaseActivity implements View.OnClickListener, ResponseListener {
	
	private Activity activity;
	private int deviceId;

	TextView timeView;
	TextView distanceView;
	TextView speedView;
	TextView fuelView;
	TextView brakeCountView;
	TextView accelCountView;
	
	String startDate;
	private Button dateButton;

	/**
	 * The id handed to HttpRequest and checked in onResponse.
	 */
	private final int reportRequestId = 0;
	/**
	 * The request code for CalendarView; it is separate from the HTTP request id even though both
	 * are 0.
	 */
	private final int dateRequestCode = 0;
	
	private void requestReport() {
		HttpRequest hr = new HttpRequest(activity, reportRequestId,
				false, "GetOBDReport");
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		// The report type is fixed at 1.
		params.put("typeID", 1);
		params.put("StartDates", startDate);
		// local UTC offset sent as H:MM
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		// The offset includes daylight saving. For UTC+5:30 it is 19,800,000 ms, which gives 5
		// hours and 30 minutes and is sent as "5:30"; UTC-3:30 is sent as "-3:30".
		int offsetHrs = offset / 1000 / 60 / 60;
		int offsetMins = Math.abs(offset / 1000 / 60 % 60);
		params.put("GMT", offsetHrs + ":" + String.format("%02d", offsetMins));
		
		hr.setOnResponseListener(this);
		hr.send(params);
	}
	
	/**
	 * Moves a yyyy/MM/dd date by count days; Calendar rolls over month and year ends. A date that
	 * does not parse is returned unchanged, so the report for that date is requested again.
	 */
	private String shiftDate(String date, int count) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			Calendar c = Calendar.getInstance();
			c.setTime(sdf.parse(date));
			c.add(Calendar.DAY_OF_YEAR, count);
			return sdf.format(c.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	private void applyTheme() {
		findViewById(R.id.layout_title).setBackgroundResource(App.getInstance().getSkin().getTitleBackground());
		findViewById(R.id.layout_person).setBackgroundResource(App.getInstance().getSkin().getPersonBackground());	
	}
	
	@Override
	public void onResponse(String method, int step, String result) {
		try {
			JSONObject object = new JSONObject(result);
			if (step == reportRequestId) {
				int resultCode = object.getInt("Code");
				if (resultCode == 1) {

					timeView.setText(object.getString("jssj"));
					distanceView.setText(object.getString("distance") + " KM");
					speedView.setText(object.getString("avgSpeed") + " KM/H");
					fuelView.setText(object.getString("avgOil") + " L");
					brakeCountView.setText(object.getString("shacheCount"));
					accelCountView.setText(object.getString("jiasuCount"));
				}
				else {
					ToastUtil.makeText(R.string.toast_no_day_report).show();
					timeView.setText("-");
					distanceView.setText("-");
					speedView.setText("-");
					fuelView.setText("-");
					brakeCountView.setText("-");
					accelCountView.setText("-");
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// dateRequestCode is the date picker started from button_date. Its result carries the
		// chosen date in "Date".
		case dateRequestCode:
			// A cancelled picker leaves startDate and the button as they were.
			if (resultCode == RESULT_OK) {
				startDate = data.getStringExtra("Date");
				requestReport();
				if (!startDate.equals(DateUtil.getTodayDate()))
					dateButton.setText(startDate);
				else
					dateButton.setText(DateUtil.getTodayDate() + getResources().getString(R.string.txt_today));
			}
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			requestReport();
			break;
		case R.id.button_date:
			Intent dateIntent = new Intent(activity, CalendarView.class);
			startActivityForResult(dateIntent, dateRequestCode);
			break;
		case R.id.btn_before:
			startDate = shiftDate(startDate, -1);
			requestReport();
			if (!startDate.equals(DateUtil.getTodayDate()))
				dateButton.setText(startDate);
			else
				dateButton.setText(DateUtil.getTodayDate() + getResources().getString(R.string.txt_today));
			break;
		case R.id.btn_after:
			// Next does nothing on today, so these buttons never move the date past today; only
			// the calendar picker sets other dates.
			if (startDate.equals(DateUtil.getTodayDate()))
				return;
			startDate = shiftDate(startDate, 1);
			requestReport();
			if (!startDate.equals(DateUtil.getTodayDate()))
				dateButton.setText(startDate);
			else
				dateButton.setText(DateUtil.getTodayDate() + getResources().getString(R.string.txt_today));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dayreport);
		App.getInstance().addActivity(this);
		activity = this;
		
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);
		findViewById(R.id.btn_before).setOnClickListener(this);
		findViewById(R.id.btn_after).setOnClickListener(this);
		
		timeView = (TextView) findViewById(R.id.txt_time);
		distanceView = (TextView) findViewById(R.id.txt_distance);
		speedView = (TextView) findViewById(R.id.txt_speed);
		fuelView = (TextView) findViewById(R.id.txt_fuel);
		brakeCountView = (TextView) findViewById(R.id.txt_brake_times);
		accelCountView = (TextView) findViewById(R.id.txt_accel_times);
		
		dateButton = (Button) findViewById(R.id.button_date);
		dateButton.setOnClickListener(this);
		
		// startDate starts at today and is always compared with getTodayDate to decide whether the
		// "today" label is added.
		startDate = DateUtil.getTodayDate();
		dateButton.setText(startDate + getResources().getString(R.string.txt_today));
		
		applyTheme();
		
		// Sent last, after the views and startDate are set.
		requestReport();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back closes the activity without the slide animation that the other two activities
			// use.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
