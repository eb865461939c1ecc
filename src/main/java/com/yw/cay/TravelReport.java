/*
 * Shows one day's trip records for a single device, fetched with a GetOBDHistory request and
 * listed with expandable rows. onCreate picks the device and starts on today's date, then
 * loadTravelReport sends the credentials, device, date and the phone's UTC offset. onResponse
 * replaces the shared records list and tells TravelAdapter to redraw. The previous and next
 * buttons move startDate one day with shiftDate, and the date button opens CalendarView, whose
 * choice comes back through onActivityResult. Each of these paths reloads the report and relabels
 * the date button.
 */
package com.yw.cay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.utils.App;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppPrefs;
import app.support.DateUtil;
import app.support.HttpRequest;
import ui.ToastUtil;

public class TravelReport extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener {

	private Activity activity;

	/**
	 * Device whose trips are requested; it is sent as "deviceId" on every load.
	 */
	private int deviceId;

	/**
	 * Day currently shown; it is sent as "StartDates" and shown on the date button, and shiftDate
	 * only moves it when it parses as yyyy/MM/dd.
	 */
	String startDate;

	private Button dateButton;

	ListView listView;

	TravelAdapter adapter;

	/**
	 * Written only by onResponse and read by TravelAdapter; each change to it is followed by
	 * notifyDataSetChanged so the list matches.
	 */
	List<TravelRecord> records=new ArrayList<TravelRecord>();

	/**
	 * Tag passed to HttpRequest and compared in onResponse to pick the handler for the reply.
	 */
	private final int travelReportRequest = 0;

	/**
	 * Request code for CalendarView, matched in onActivityResult; activity result codes and HTTP
	 * tags are compared in different callbacks, so sharing the value 0 does not mix them.
	 */
	private final int calendarRequest = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_report);
		App.getInstance().addActivity(this);
		this.activity = this;
		// -1 means no "DeviceID" extra was given, so the device saved under SelectDeviceID is used
		// instead.
		this.deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (this.deviceId == -1) {
			this.deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
		}
		findViewById(R.id.top_bar_back).setOnClickListener(this);
		findViewById(R.id.top_bar_noti).setOnClickListener(this);

		findViewById(R.id.btn_PreDate).setOnClickListener(this);
		findViewById(R.id.btn_NextDate).setOnClickListener(this);

		dateButton = (Button) findViewById(R.id.dateBtn);
		dateButton.setOnClickListener(this);
		startDate = DateUtil.getTodayDate();
		dateButton.setText(startDate + getResources().getString(R.string.device_detail_date_postfix));

		listView = (ListView) findViewById(R.id.travelListView);
		// The adapter is attached before the first request so the reply always has a list to fill.
		adapter = new TravelAdapter(activity);
		listView.setAdapter(adapter);

		applyTheme();
		loadTravelReport();

	}

	/**
	 * Sends one history request for startDate; the reply arrives in onResponse with requestType
	 * travelReportRequest. It is called again on every date change.
	 */
	private void loadTravelReport() {
		HttpRequest request = new HttpRequest(activity, travelReportRequest,
				false, "GetOBDHistory");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("StartDates", startDate);

		Calendar cal = Calendar.getInstance();
		int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
		int dstOffset = cal.get(Calendar.DST_OFFSET);
		// Zone offset plus daylight saving, in minutes. For UTC+5:30 with no DST this gives
		// 19800000 ms, then 330 minutes, then hOffset 5 and mOffset 30, sent as "5:30". A
		// western zone such as UTC-5 gives "-5:00", and UTC-3:30 gives "-3:30".
		int offsetMins = (zoneOffset + dstOffset) / 60 / 1000;
		int hOffset = offsetMins / 60;
		// Integer division truncates toward zero, so for a negative offset hOffset keeps the sign
		// and the remainder is negative: -210 minutes gives hOffset -3 and -210 + 180 = -30, which
		// abs turns into 30.
		int mOffset = Math.abs(offsetMins - hOffset * 60);
		String GMT = hOffset + ":" + String.format("%02d", mOffset);

		params.put("GMT", GMT);
		request.setOnResponseListener(this);
		request.send(params);
	}

	/**
	 * Parses the date as yyyy/MM/dd, moves it by delta days through Calendar so month and year
	 * boundaries roll over, and formats it back. On a ParseException the input comes back
	 * unchanged, so the same day is reloaded.
	 */
	private String shiftDate(String date,int delta)
	{
		String ret=date;
		try {
			DateFormat df=new SimpleDateFormat("yyyy/MM/dd");
			Calendar cal=Calendar.getInstance();
			cal.setTime(df.parse(date));
			cal.add(java.util.Calendar.DAY_OF_YEAR, delta);
			ret=df.format(cal.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return ret;

	}

	/**
	 * Sets the logo and app name backgrounds from the current skin.
	 */
	private void applyTheme() {
		findViewById(R.id.logo).setBackgroundResource(
				App.getInstance().getSkin().getLogoBackground());
		findViewById(R.id.appname).setBackgroundResource(
				App.getInstance().getSkin().getAppNameBackground());
	}

	@Override
	public void onResponse(String method, int requestType, String responseBody) {
		try {
			JSONObject json = new JSONObject(responseBody);
			if(requestType==travelReportRequest)
			{
				if (json.getInt("Code") == 1)
				{
					JSONArray arr=json.getJSONArray("arr");
					// Parsed into a new list that then replaces the rows, so each day's response
					// does not add to them and a record that fails to parse leaves them as they were.
					List<TravelRecord> parsed = new ArrayList<TravelRecord>();
					for(int i=0;i<arr.length();i++)
					{
						JSONObject c=arr.getJSONObject(i);
						TravelRecord record=new TravelRecord();
						record.id=c.getInt("id");
						record.startTime=c.getString("startTime");
						record.endTime=c.getString("endTime");
						record.startAddress=c.getString("startAddress");
						record.endAddress=c.getString("endAddress");
						record.obdDataRaw=c.getString("obdData");
						// split takes a regex, so "$" is escaped to match literally. getView reads
						// fields 1 to 17, so each obdData needs at least 18 fields, and fields 16
						// and 17 must be integer strings.
						record.obdValues=record.obdDataRaw.split("\\$");
						parsed.add(record);
					}
					records.clear();
					records.addAll(parsed);
					adapter.notifyDataSetChanged();
					// Scrolls back to the first trip of the newly loaded day.
					listView.setSelection(0);

				} else {
					records.clear();
					adapter.notifyDataSetChanged();
					ToastUtil.makeText(R.string.report_no_data_warning).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One trip from the reply. selected holds whether its detail panel is open; it lives on the
	 * record rather than the row view, so it survives row recycling.
	 */
	public class TravelRecord
	{
		public int id;
		public String startTime;
		public String endTime;
		public String startAddress;
		public String endAddress;
		public String obdDataRaw;
		public String[] obdValues;
		boolean selected=false;
	}

	/**
	 * Reads the outer records list directly, so it never holds its own copy; item ids are just
	 * positions.
	 */
	private class TravelAdapter extends BaseAdapter {

		private Context context;

		public TravelAdapter(Context c) {
			this.context = c;
		}

		@Override
		public TravelRecord getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View rowView = convertView;
			// A row is inflated only when no recycled view is given; its holder is stored in the
			// tag so later binds skip the findViewById lookups.
			if (convertView == null) {
				holder=new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				rowView = inflater.inflate(R.layout.travel_report_item, parent,
						false);
				holder.arrow=(ImageView)rowView.findViewById(R.id.tr_arrow);
				holder.timeSpan=(TextView)rowView.findViewById(R.id.tr_timespan);

				holder.summary=(TextView)rowView.findViewById(R.id.tr_summary);
				holder.startPosition=(TextView)rowView.findViewById(R.id.tr_startposition);
				holder.endPosition=(TextView)rowView.findViewById(R.id.tr_endposition);

				holder.totalDistance=(TextView)rowView.findViewById(R.id.tr_totaldistance);
				holder.drivingTime=(TextView)rowView.findViewById(R.id.tr_drivingtime);
				holder.engineFailCount=(TextView)rowView.findViewById(R.id.tr_enginefailcount);
				holder.fastestSpeed=(TextView)rowView.findViewById(R.id.tr_fastestspeed);
				holder.fuelTotal=(TextView)rowView.findViewById(R.id.tr_fueltotal);
				holder.fuelAvg=(TextView)rowView.findViewById(R.id.tr_fuelavg);
				holder.fuelSpeed=(TextView)rowView.findViewById(R.id.tr_fuelspeed);
				holder.idleTime=(TextView)rowView.findViewById(R.id.tr_idletime);
				holder.idleFuel=(TextView)rowView.findViewById(R.id.tr_idlefuel);
				holder.overSpeedTime=(TextView)rowView.findViewById(R.id.tr_overspeedtime);
				holder.rpm=(TextView)rowView.findViewById(R.id.tr_snelrpm);

				holder.head=(LinearLayout)rowView.findViewById(R.id.tr_head);
				holder.detail=(LinearLayout)rowView.findViewById(R.id.tr_detail);

				rowView.setTag(holder);

			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			holder.timeSpan.setText(getItem(position).startTime);
			// Driving time is field 16 in seconds, formatted by formatDuration, and distance is
			// field 9 with "KM" appended.
			holder.summary.setText(getString(R.string.trip_summary_prefix)+getString(R.string.trip_recording_driving) +formatDuration(Integer.valueOf(getItem(position).obdValues[16])) + " "+ getItem(position).obdValues[9]+"KM");
			holder.startPosition.setText(getItem(position).startTime +"\n"+ getItem(position).startAddress);
			holder.endPosition.setText(getItem(position).endTime +"\n"+ getItem(position).endAddress);
			holder.totalDistance.setText(getItem(position).obdValues[9]);
			holder.drivingTime.setText(formatDuration(Integer.valueOf(getItem(position).obdValues[16])));
			holder.engineFailCount.setText(getItem(position).obdValues[11]);
			holder.fastestSpeed.setText(getItem(position).obdValues[8]);
			holder.fuelTotal.setText(getItem(position).obdValues[3]);
			holder.fuelAvg.setText(getItem(position).obdValues[1]);
			holder.fuelSpeed.setText(getItem(position).obdValues[2]);
			holder.idleTime.setText(getItem(position).obdValues[15]);
			holder.idleFuel.setText(getItem(position).obdValues[14]);
			holder.overSpeedTime.setText(formatDuration(Integer.valueOf(getItem(position).obdValues[17])));
			holder.rpm.setText(getItem(position).obdValues[5]);

			// Visibility is set on every bind because a recycled row may still show the previous
			// record's expanded state.
			if(getItem(position).selected) {
				holder.detail.setVisibility(View.VISIBLE);
				holder.arrow.setImageResource(R.drawable.ic_trip_arrow_expand);
			} else {
				holder.detail.setVisibility(View.GONE);
				holder.arrow.setImageResource(R.drawable.ic_trip_arrow_collapse);
			}

			// The listener is replaced on each bind so it refers to this row's position. It
			// changes the views at once and flips the flag so the next bind agrees.
			holder.head.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getItem(position).selected) {
						holder.detail.setVisibility(View.GONE);
						holder.arrow.setImageResource(R.drawable.ic_trip_arrow_collapse);
					} else {
						holder.detail.setVisibility(View.VISIBLE);
						holder.arrow.setImageResource(R.drawable.ic_trip_arrow_expand);
					}
					getItem(position).selected=!getItem(position).selected;
				}
			});



			return rowView;
		}

	}

	/**
	 * Cached child views of one row, created once per inflated row.
	 */
	class ViewHolder
	{
		ImageView arrow;
		TextView timeSpan;
		TextView summary;
		TextView startPosition;
		TextView endPosition;
		TextView totalDistance;
		TextView drivingTime;
		TextView engineFailCount;
		TextView fastestSpeed;
		TextView fuelTotal;
		TextView fuelAvg;
		TextView fuelSpeed;
		TextView idleTime;
		TextView idleFuel;
		TextView overSpeedTime;
		TextView rpm;
		LinearLayout head;
		LinearLayout detail;
	}

	/**
	 * Formats seconds for display. Under 60 gives seconds only; otherwise whole days, hours and
	 * minutes are used and leftover seconds are dropped. Example 90061: mins 1501, hours 25, days
	 * 1, then hours 1 and mins 1501 - 60 - 1440 = 1, giving day, hour and minute parts of 1 each.
	 * For 3700: mins 61, hours 1, days 0, mins 1, so hours and minutes only.
	 */
	public String formatDuration(int seconds)
	{
		String ret="";
		if(seconds<60)
			ret=String.valueOf(seconds)+getString(R.string.boot_sec);
		else
		{
			int mins=seconds/60;
			int hours = mins / 60;
			int days = hours / 24;

			// Subtracting whole days and hours leaves the remainders, the same as hours % 24 and
			// mins % 60.
			hours=hours-days*24;
			mins=mins-hours*60-days*24*60;

			if(days>0)
				ret=String.valueOf(days)+getString(R.string.report_time_day)+String.valueOf(hours)+getString(R.string.report_time_hour)+String.valueOf(mins)+getString(R.string.report_time_min);
			else
			if(hours>0)
				ret=String.valueOf(hours)+getString(R.string.report_time_hour)+String.valueOf(mins)+getString(R.string.report_time_min);
			else
				ret=String.valueOf(mins)+getString(R.string.report_time_min);
		}
		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen directly and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the calendar is used; its "Date" extra replaces startDate and is
		// loaded at once. The label gets the postfix only when the date is today.
		if (requestCode == calendarRequest && resultCode == Activity.RESULT_OK) {
			startDate = data.getStringExtra("Date");
			loadTravelReport();

			String todayString = DateUtil.getTodayDate();
			if (!startDate.equals(todayString)) {
				dateButton.setText(startDate);
			} else {
				dateButton.setText(DateUtil.getTodayDate() + getResources().getString(R.string.device_detail_date_postfix));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_bar_back:
			finish();
			break;
		case R.id.btn_PreDate:
			// Going back has no lower limit; the date button keeps the postfix only for today.
			startDate = shiftDate(startDate,-1);
			loadTravelReport();

			if (!startDate.equals(DateUtil.getTodayDate())) {
				dateButton.setText(startDate);
			} else {
				dateButton.setText(DateUtil.getTodayDate() + getResources().getString(R.string.device_detail_date_postfix));
			}
			break;
		case R.id.dateBtn:
			startActivityForResult(new Intent(activity, CalendarView.class), calendarRequest);
			break;
		case R.id.btn_NextDate:
			String todayString = DateUtil.getTodayDate();
			// When today is shown, the next button does nothing, so stepping forward from today is
			// blocked.
			if(startDate.equals(todayString)){
				return;
			}
			startDate = shiftDate(startDate,1);
			loadTravelReport();

			if (!startDate.equals(DateUtil.getTodayDate())) {
				dateButton.setText(startDate);
			} else {
				dateButton.setText(DateUtil.getTodayDate() + getResources().getString(R.string.device_detail_date_postfix));
			}
			break;

		default:
			break;
		}
	}

}
