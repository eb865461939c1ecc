/*
 * Shows a month calendar for picking one day and hands the picked date back to the caller.
 * onCreate reads an optional "limit" extra to cap the selectable range, wires the KCalendar click
 * and month-change listeners, and hooks up the previous, next and today buttons. Tapping a day of
 * the shown month highlights it, puts it in the result Intent under "Date" and closes the screen.
 * Tapping a day of a neighbouring month only pages the calendar. onResponse parses a device-status
 * reply into a DeviceInfo2 when its Code is 1.
 */
package com.yw.cay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.support.AppPrefs;
import app.support.HttpRequest;
import com.yw.calendar.KCalendar;
import com.yw.utils.App;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ui.ToastUtil;
import model.DeviceInfo2;

public class CalendarView extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener{
	
	private Activity activity;
    
    //日历控件
    private KCalendar calendar;
    
    /**
     * Last date chosen, in the same slash-separated form the calendar passes to its click
     * listener; field 0 is read as the year and field 1 as the month.
     */
    String selectedDate = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_calendar);
		App.getInstance().addActivity(this);
		
		activity = this;
		
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.iv_opt).setOnClickListener(this);
		
		// =====================日历=====================
		int limit = getIntent().getIntExtra("limit", 0);
		// The cap is today plus limit days, so limit 30 on the 1st gives the 31st; a limit of 0
		// leaves the calendar without a maximum day.
		Calendar c=Calendar.getInstance();
        c.add(Calendar.DATE, limit);//往后推 limit 天
        Date d=c.getTime();//可选的最大日期
		
        calendar=(KCalendar) findViewById(R.id.calendar);
        if(limit != 0){
        	calendar.setMaxDay(d);
        }
        // Header label for the displayed year and month; it is final so the date-change listener
        // below can update it.
        final TextView popupwindow_calendar_month=(TextView) findViewById(R.id.popupwindow_calendar_month);
        popupwindow_calendar_month.setText(calendar.getCalendarYear()+"/"+calendar.getCalendarMonth() + "/");
          
        if(selectedDate != null){
        	int y = Integer.parseInt(selectedDate.split("/")[0]);
            int m = Integer.parseInt(selectedDate.split("/")[1]);
            popupwindow_calendar_month.setText(y + "/" + m);
            calendar.showCalendar(y, m);
            calendar.setCalendarDayBgColor(selectedDate,R.color.colorPrimary);
        }
        
        calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {
            
            @Override
            public void onCalendarClick(int row, int col, String dateFormat) {
                // Field 1 of the tapped date is its month, compared with the month currently shown
                // to tell whether the cell belongs to a neighbouring month.
                int month=Integer.parseInt(dateFormat.split("/")[1]);
            	
                // A difference of 1, or -11 across a year boundary (showing January and tapping a
                // December cell gives 1 - 12 = -11), means the previous month, so the view pages
                // back instead of selecting.
                if (calendar.getCalendarMonth() - month == 1 || calendar.getCalendarMonth() - month == -11) {
                    calendar.lastMonth();
                }else if(month - calendar.getCalendarMonth() == 1 || month - calendar.getCalendarMonth() == -11){
                    calendar.nextMonth();
                }else{
                    // Only a day of the shown month counts as a selection: old highlights are
                    // cleared, this day is marked, and it is returned to the caller.
                    calendar.removeAllBgColor();
                    calendar.setCalendarDayBgColor(dateFormat,R.color.colorPrimary);
                    selectedDate = dateFormat;
                    
                    Intent intent = new Intent();
                    intent.putExtra("Date",selectedDate);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                
            }
        });
        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
            
            @Override
            public void onDateChanged(int year, int month) {
            	// Keeps the header in step whenever the calendar changes month, whether by the
            	// arrows, the today button or a neighbouring-month tap.
            	popupwindow_calendar_month.setText(year+"/"+month);
            }
        });
        
        // 上一月、下一月、回到今天
        findViewById(R.id.calendarLeft).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	calendar.lastMonth();
            }
        });
        findViewById(R.id.calendarRight).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	calendar.nextMonth();
            }
        });
        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	calendar.goToday();
            }
        });
        
        applyTheme();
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
	
	private DeviceInfo2 deviceInfo;
	
	/**
	 * Handles only step 0. Code 1 fills a new DeviceInfo2 from the reply, taking the device id
	 * from the SelectDeviceID preference rather than the reply. Code 4 is ignored silently, and
	 * any other code shows the server's Message as a toast. A body that is not valid JSON, or
	 * lacks a field read here, ends in the catch with only a stack trace.
	 */
	@Override
	public void onResponse(final String method, final int step, final String body) {
		try {
			JSONObject jsonObject = new JSONObject(body);
			
			if(step == 0){
				int resCode = jsonObject.getInt("Code");
				
				if(resCode == 1){
					deviceInfo = new DeviceInfo2();
					deviceInfo.setDeviceID(AppPrefs.getInstance().getInt("SelectDeviceID"));
					deviceInfo.setDeviceName(jsonObject.getString("DeviceName"));
					deviceInfo.setDeviceUtcDate(jsonObject.getString("DeviceUtcDate"));
					deviceInfo.setLatitude(jsonObject.getDouble("Latitude"));
					deviceInfo.setLongitude(jsonObject.getDouble("Longitude"));
					deviceInfo.setCourse(jsonObject.getString("Course"));
					deviceInfo.setSpeed(jsonObject.getString("Speed"));
					deviceInfo.setCarNowStatus(jsonObject.getString("CarNowStatus"));
					deviceInfo.setCarStopTime(jsonObject.getString("CarStopTime"));
				}else if(resCode != 4){
					ToastUtil.makeText(jsonObject.getString("Message")).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the menu bar and content backgrounds from the current skin; it must run after
	 * setContentView so both views exist.
	 */
	private void applyTheme(){
		findViewById(R.id.common_menu).setBackgroundResource(App.getInstance().getSkin().getMenuBackground());
		findViewById(R.id.common_content).setBackgroundResource(App.getInstance().getSkin().getContentBackground());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without setting a result, so the caller receives RESULT_CANCELED
		// and no date; returning true consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			this.finish();
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
