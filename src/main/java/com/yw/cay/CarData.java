/*
 * Fetches the latest OBD reading for one device and shows its fields in fixed text views. onCreate
 * resolves the device id from the "DeviceID" extra, falling back to the SelectDeviceID preference,
 * binds seventeen value views and twelve extra views, then sends a GetOBDNewData request with the
 * stored login details. onResponse splits the returned "$"-separated obdData string and copies
 * fixed positions into the views, converting two second counts through formatDuration. The extra
 * block is shown only for obdType 2 with enough fields, and a Code other than 1 hides all content
 * and shows the empty view.
 */
package com.yw.cay;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.support.AppPrefs;
import app.support.HttpRequest;
import com.yw.utils.App;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarData extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener{
	
	private Activity activity;
	
	private int deviceId;
	
	/**
	 * Views for positions 1 to 17 of the split obdData; onResponse does not fill them in index
	 * order.
	 */
	private TextView obdValueView1;
	private TextView obdValueView2;
	private TextView obdValueView3;
	private TextView obdValueView4;
	private TextView obdValueView5;
	private TextView obdValueView6;
	private TextView obdValueView7;
	private TextView obdValueView8;
	private TextView obdValueView9;
	private TextView obdValueView10;
	private TextView obdValueView11;
	private TextView obdValueView12;
	private TextView obdValueView13;
	private TextView obdValueView14;
	private TextView obdValueView15;
	private TextView obdValueView16;
	private TextView obdValueView17;
	
	/**
	 * Views for positions 19 to 30, filled only for obdType 2.
	 */
	private TextView obdExtraView1;
	private TextView obdExtraView2;
	private TextView obdExtraView3;
	private TextView obdExtraView4;
	private TextView obdExtraView5;
	private TextView obdExtraView6;
	private TextView obdExtraView7;
	private TextView obdExtraView8;
	private TextView obdExtraView9;
	private TextView obdExtraView10;
	private TextView obdExtraView11;
	private TextView obdExtraView12;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_car_data);
		App.getInstance().addActivity(this);
		
		activity = this;
		
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		// -1 is the default for a missing extra, so the device currently selected in preferences
		// is used instead.
		if(deviceId == -1){
			deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
		}
		
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.iv_opt).setOnClickListener(this);
		
		obdValueView1 = (TextView)findViewById(R.id.tv_obd1);
		obdValueView2 = (TextView)findViewById(R.id.tv_obd2);
		obdValueView3 = (TextView)findViewById(R.id.tv_obd3);
		obdValueView4 = (TextView)findViewById(R.id.tv_obd4);
		obdValueView5 = (TextView)findViewById(R.id.tv_obd5);
		obdValueView6 = (TextView)findViewById(R.id.tv_obd6);
		obdValueView7 = (TextView)findViewById(R.id.tv_obd7);
		obdValueView8 = (TextView)findViewById(R.id.tv_obd8);
		obdValueView9 = (TextView)findViewById(R.id.tv_obd9);
		obdValueView10 = (TextView)findViewById(R.id.tv_obd10);
		obdValueView11 = (TextView)findViewById(R.id.tv_obd11);
		obdValueView12 = (TextView)findViewById(R.id.tv_obd12);
		obdValueView13 = (TextView)findViewById(R.id.tv_obd13);
		obdValueView14 = (TextView)findViewById(R.id.tv_obd14);
		obdValueView15 = (TextView)findViewById(R.id.tv_obd15);
		obdValueView16 = (TextView)findViewById(R.id.tv_obd16);
		obdValueView17 = (TextView)findViewById(R.id.tv_obd17);
		
		obdExtraView1 = (TextView)findViewById(R.id.tv_obd_extra_1);
		obdExtraView2 = (TextView)findViewById(R.id.tv_obd_extra_2);
		obdExtraView3 = (TextView)findViewById(R.id.tv_obd_extra_3);
		obdExtraView4 = (TextView)findViewById(R.id.tv_obd_extra_4);
		obdExtraView10 = (TextView)findViewById(R.id.tv_obd_extra_10);
		obdExtraView11 = (TextView)findViewById(R.id.tv_obd_extra_11);
		obdExtraView12 = (TextView)findViewById(R.id.tv_obd_extra_12);
		obdExtraView5 = (TextView)findViewById(R.id.tv_obd_extra_5);
		obdExtraView6 = (TextView)findViewById(R.id.tv_obd_extra_6);
		obdExtraView7 = (TextView)findViewById(R.id.tv_obd_extra_7);
		obdExtraView8 = (TextView)findViewById(R.id.tv_obd_extra_8);
		obdExtraView9 = (TextView)findViewById(R.id.tv_obd_extra_9);
		
        applyTheme();
        // Runs after all views are bound, since onResponse writes into them.
        requestObdData();
	}
	
	/**
	 * Sends the stored login name, password and login type together with the device id; the reply
	 * arrives in onResponse.
	 */
	private void requestObdData(){
		HttpRequest request = new HttpRequest(activity, 0, false, "GetOBDNewData");
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		
		request.setOnResponseListener(this);
		request.send(params);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onResponse(final String method, final int step, final String body) {
		try {
			JSONObject jsonObject = new JSONObject(body);
			
			if(step == 0){
				int resCode = jsonObject.getInt("Code");
				
				if(resCode == 1){
					String obdString = jsonObject.getString("obdData");
					// split takes a regex, so the dollar sign is escaped to match a literal "$".
					// split also drops trailing empty fields, which lowers the length checked
					// below.
					String[] obds = obdString.split("\\$");
					
					// At least 18 pieces guarantee that indexes 1 to 17 exist. With fewer, none of
					// the main views are updated, though the content panel is still made visible
					// below.
					if(obds.length >= 18){
						obdValueView1.setText(obds[1]);
						// Indexes are not in view order: view 2 takes 10, view 3 takes 12 and view
						// 4 takes 13, while views 5 to 12 take 2 to 9.
						obdValueView2.setText(obds[10]);
						obdValueView3.setText(obds[12]);
						obdValueView4.setText(obds[13]);
						obdValueView5.setText(obds[2]);
						obdValueView6.setText(obds[3]);
						obdValueView7.setText(obds[4]);
						obdValueView8.setText(obds[5]);
						obdValueView9.setText(obds[6]);
						obdValueView10.setText(obds[7]);
						obdValueView11.setText(obds[8]);
						obdValueView12.setText(obds[9]);
						obdValueView13.setText(obds[11]);
						obdValueView14.setText(obds[14]);
						obdValueView15.setText(obds[15]);
						
						// Indexes 16 and 17 hold second counts. An empty field leaves the view's
						// previous text; otherwise the number is shown as days, hours and minutes.
						if(!TextUtils.isEmpty(obds[16])){
							int time = Integer.valueOf(obds[16]);
							obdValueView16.setText(formatDuration(time));
						}
						
						if(!TextUtils.isEmpty(obds[17])){
							int time = Integer.valueOf(obds[17]);
							obdValueView17.setText(formatDuration(time));
						}
					}
					
					// getInt throws if obdType is missing, and that JSONException skips all the
					// visibility changes below.
					int obdType = jsonObject.getInt("obdType");
					// The extra fields need index 30, hence at least 31 pieces. Views 10 to 12
					// take 23 to 25 and views 5 to 9 take 26 to 30.
					if(obdType == 2 && obds.length >= 31){
						obdExtraView1.setText(obds[19]);
						obdExtraView2.setText(obds[20]);
						obdExtraView3.setText(obds[21]);
						obdExtraView4.setText(obds[22]);
						obdExtraView10.setText(obds[23]);
						obdExtraView11.setText(obds[24]);
						obdExtraView12.setText(obds[25]);
						obdExtraView5.setText(obds[26]);
						obdExtraView6.setText(obds[27]);
						obdExtraView7.setText(obds[28]);
						obdExtraView8.setText(obds[29]);
						obdExtraView9.setText(obds[30]);
						findViewById(R.id.obd_extra_content).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.obd_extra_content).setVisibility(View.GONE);
					}
					
					findViewById(R.id.obd_content).setVisibility(View.VISIBLE);
					findViewById(R.id.tv_empty).setVisibility(View.GONE);
				}else{
					findViewById(R.id.obd_content).setVisibility(View.GONE);
					findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Under 60 seconds it returns the raw count followed by AlarmMsg19. Otherwise it splits the
	 * count into whole days, hours and minutes, drops leftover seconds and omits leading zero
	 * units. Example: 90061 gives minute 1501, hour 25 and day 1; hour becomes 25 - 24 = 1 and
	 * minute 1501 - (24 + 1) * 60 = 1, giving 1 AlarmMsg18 1 AlarmMsg17 1 AlarmMsg20. 3700 gives
	 * day 0, hour 1 and minute 1, so the hour branch is taken.
	 */
	public String formatDuration(int s) {
		if (s < 60) {
			return String.valueOf(s) + getString(R.string.AlarmMsg19);
		}
		int minute = s / 60;
		int hour = minute / 60;
		int day = hour / 24;
		hour = hour - (24 * day);
		// Subtracts every minute already counted in days and hours, leaving 0 to 59.
		minute = minute - (24 * day + hour) * 60;
		if (day > 0) {
			return day + getString(R.string.AlarmMsg18) + hour
					+ getString(R.string.AlarmMsg17) + minute
					+ getString(R.string.AlarmMsg20);
		} else if (hour > 0) {
			return hour + getString(R.string.AlarmMsg17) + minute
					+ getString(R.string.AlarmMsg20);
		} else {
			return minute + getString(R.string.AlarmMsg20);
		}
	}
	
	private void applyTheme(){
		findViewById(R.id.common_menu).setBackgroundResource(App.getInstance().getSkin().getMenuBackground());
		findViewById(R.id.common_content).setBackgroundResource(App.getInstance().getSkin().getContentBackground());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press closes the screen and is consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			this.finish();
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
