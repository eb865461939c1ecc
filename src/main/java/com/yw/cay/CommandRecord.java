/*
 * Shows the history of commands sent to one device in a pull-to-refresh list, thirty records per
 * page. requestCommands posts GetSendCommands with a request id that onResponse uses to pick a
 * branch: id 1 appends an older page to the end of commands, id 0 prepends newer records above the
 * top. Both branches update maxCommandId and the load-more switch, then call updateRefreshTime to
 * stop the list's spinners. RecordAdapter reads the shared commands list directly, so each change
 * to it is followed by notifyDataSetChanged.
 */
package com.yw.cay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yw.utils.App;
import com.yw.views.LJListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.CommandItem2;

import app.support.AppPrefs;
import app.support.DateUtil;
import app.support.HttpRequest;
import app.support.HttpRequest.ResponseListener;
import ui.ToastUtil;

public class CommandRecord extends BaseActivity implements View.OnClickListener
, ResponseListener{

	private Activity activity;
	private int deviceId;
	private List<CommandItem2> commands = new ArrayList<CommandItem2>();

	private RecordAdapter adapter;
	private LJListView listView;
	
	/**
	 * Counts the pages appended so far; the page sent to the server is pageNo + firstPage, so the
	 * first request asks for page 1.
	 */
	private int pageNo = 0;
	/**
	 * Highest command id held in commands; a pull refresh sends it so that the reply goes through
	 * the prepend branch.
	 */
	private int maxCommandId;
	/**
	 * Number of rows in the last newer-records reply, shown by updateRefreshTime and reset to 0
	 * after that branch.
	 */
	int count = 0;
	
	
	/**
	 * The parameter shadows the field of the same name, so callers choose which branch the reply
	 * takes: passing 0 gets a paged append, any other value a prepend.
	 */
	private void requestCommands(int maxCommandId, int pageNo) {
		HttpRequest hr;
		// request id 1 appends older records, request id 0 prepends newer ones
		if (maxCommandId == 0)
			hr = new HttpRequest(activity, 1,
					true, "GetSendCommands");
		else
			hr = new HttpRequest(activity, 0,
					true, "GetSendCommands");
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("deviceId", deviceId);
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("pageNo", pageNo);
		// Matches the 30-row threshold in onResponse that decides whether more pages may exist.
		params.put("pageSize", 30);
		params.put("maxCommandId", maxCommandId);
		params.put("language", Locale.getDefault().toString());
		
		hr.setOnResponseListener(this);
		hr.send(params);
	}
	
	private void applyTheme() {

		findViewById(R.id.layout_title).setBackgroundResource(App.getInstance().getSkin().getTitleBackground());
		findViewById(R.id.layout_person).setBackgroundResource(App.getInstance().getSkin().getPersonBackground());
		
	}
	
	/**
	 * Stops both the refresh and the load-more indicators, whichever one started the request, and
	 * shows the stored refresh time. A time is stored here only when none exists yet, so the
	 * header has a value on first use.
	 */
	private void updateRefreshTime(){
		listView.setCount(String.valueOf(count));
		listView.stopRefresh();
		listView.stopLoadMore();
		if (TextUtils.isEmpty(AppPrefs.getInstance().getString("CommandRecordRefreshTime")))
			AppPrefs.getInstance().setString("CommandRecordRefreshTime", DateUtil.getCurrentTime());
		listView.setRefreshTime(DateUtil.formatTime(AppPrefs.getInstance().getString("CommandRecordRefreshTime"), ""));
	}
	@Override
	public void onResponse(String method, int step, String result) {
		try {
			JSONObject object = new JSONObject(result);
			// Newer-records branch. Code 2 stores the refresh time but adds no rows, and any other
			// code shows a toast.
			if (step == 0) {
				
				int resultCode = object.getInt("Code");
				if (resultCode == 1) {
					AppPrefs.getInstance().setString("CommandRecordRefreshTime", DateUtil.getCurrentTime());

					JSONArray commandArray = object.getJSONArray("CmdQueueList");
					
					// Walks the array backwards and inserts each row at index 0, which keeps the
					// server's order at the top: for [A, B, C], C goes in first, then B, then A,
					// giving A, B, C above the older rows.
					for (int i = commandArray.length() - 1; i >= 0; i--) {
						JSONObject jsonCommand = commandArray.getJSONObject(i);
						CommandItem2 command = new CommandItem2();
						command.setCommandId(jsonCommand.getInt("CommandID"));
						command.setCommandName(jsonCommand.getString("CommandName"));
						command.setSendResult(jsonCommand.getString("SendResult"));
						command.setSendTime(jsonCommand.getString("SendTime"));
						command.setResultState(jsonCommand.getString("ResultState"));
						command.setResponseTime(jsonCommand.getString("ResponseTime"));
						commands.add(0, command);
					}
					
					count = commandArray.length();
					
					// Fewer than 30 newer rows say nothing of the older pages, so load-more stays as
					// it is.
					if (commandArray.length() >= 30)
						listView.setPullLoadEnable(true, "");
					// Reads only index 0, the first row of the reply after the prepend.
					if (!commands.isEmpty() && maxCommandId < commands.get(0).getCommandId())
						maxCommandId = commands.get(0).getCommandId();
					adapter.notifyDataSetChanged();
				}
				else if (resultCode == 2) {
					AppPrefs.getInstance().setString("CommandRecordRefreshTime", DateUtil.getCurrentTime());
				}
				else
					ToastUtil.makeText(R.string.toast_server_low).show();
				
				updateRefreshTime();
				// Clears the count once updateRefreshTime has shown it, so a later load-more does
				// not show it again.
				count = 0;
			}
			else if (step ==1) {
				
				int resultCode = object.getInt("Code");
				if (resultCode == 1) {

					JSONArray commandArray = object.getJSONArray("CmdQueueList");

					for (int i = 0; i < commandArray.length(); i++) {
						JSONObject jsonCommand = commandArray.getJSONObject(i);
						CommandItem2 command = new CommandItem2();
						command.setCommandId(jsonCommand.getInt("CommandID"));
						command.setCommandName(jsonCommand.getString("CommandName"));
						command.setSendResult(jsonCommand.getString("SendResult"));
						command.setSendTime(jsonCommand.getString("SendTime"));
						command.setResultState(jsonCommand.getString("ResultState"));
						command.setResponseTime(jsonCommand.getString("ResponseTime"));
						commands.add(command);
					}
					
					// A short page (fewer than 30 rows) is taken as the last one, so load-more is
					// switched off; a full page switches it on.
					if (commandArray.length() < 30)
						listView.setPullLoadEnable(false, "");
					else
						listView.setPullLoadEnable(true, "");
					if (!commands.isEmpty() && maxCommandId < commands.get(0).getCommandId())
						maxCommandId = commands.get(0).getCommandId();
					// Advances only after a successful page, so a failed or empty reply makes the
					// next load-more ask for the same page again.
					pageNo++;
					adapter.notifyDataSetChanged();
				}
				else if (resultCode == 2) {
				}
				else {
					ToastUtil.makeText(R.string.toast_server_low).show();
				}
				updateRefreshTime();
			}
			
		} catch (JSONException e) {
			// A malformed reply still goes through updateRefreshTime so the spinners stop.
			e.printStackTrace();
			updateRefreshTime();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnimation(R.anim.activity_from_right_in,R.anim.activity_from_right_out);
			break;
		// Empties the list and restarts paging from page 1 through the append branch.
		case R.id.btn_refresh:
			commands.clear();
			adapter.notifyDataSetChanged();
			pageNo = 0;
			requestCommands(0, pageNo + firstPage);
			break;
		}
	}
	private final int firstPage = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commandrecord);
		App.getInstance().addActivity(this);
		activity = this;
		
		// A missing extra falls back to the device selected in preferences.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
			deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);
		
		requestCommands(0, pageNo + firstPage);
		listView = (LJListView) findViewById(R.id.xlv);
		// Load-more starts off and is switched on only once a full page of 30 rows has arrived.
		listView.setPullLoadEnable(false, "");
		listView.setPullRefreshEnable(true);
		listView.setIsAnimation(true);
		listView.setXListViewListener(new LJListView.RefreshListener() {

			@Override
			public void onRefresh() {
				// Always sends page 1 together with the highest known id.
				requestCommands(maxCommandId, firstPage);
			}

			@Override
			public void onLoadMore() {
				// Requests the page after the last one appended.
				requestCommands(0, pageNo + firstPage);
			}
		});
		
		adapter = new RecordAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
			
		});

		applyTheme();
	}

	/**
	 * Holds the row's text views so that a recycled row does not repeat its findViewById lookups.
	 */
	class RecordViewHolder {
		TextView nameView;
		TextView sendResultView;
		TextView resultStateView;
		TextView sendTimeView;
		TextView responseTimeView;
	}

	/**
	 * Lists the shared commands field; getItem and getItemId both return the position itself.
	 */
	private class RecordAdapter extends BaseAdapter {

		private Context context;

		public RecordAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return commands.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			RecordViewHolder holder ;
			View view;
			
			// Inflates a new row only when there is no view to recycle; otherwise reuses
			// convertView and the holder stored in its tag.
			if (convertView == null) {
				holder = new RecordViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.item_record, parent, false);
				holder.nameView = (TextView) view.findViewById(R.id.txt_name);
				holder.sendResultView = (TextView) view.findViewById(R.id.txt_time);
				holder.resultStateView = (TextView) view.findViewById(R.id.txt_result);
				holder.sendTimeView = (TextView) view.findViewById(R.id.txt_response_time);
				holder.responseTimeView = (TextView) view.findViewById(R.id.txt_send_state);
				view.setTag(holder);
			}
			else{
				view = convertView;
				holder = (RecordViewHolder) view.getTag();
			}
			holder.nameView.setText(commands.get(position).getCommandName());
			// The layout ids do not all follow what they show: txt_time gets the send result,
			// txt_response_time the send time and txt_send_state the response time.
			holder.sendResultView.setText(commands.get(position).getSendResult());
			holder.resultStateView.setText(commands.get(position).getResultState());
			// A null or empty time is shown as blank instead of being passed to
			// DateUtil.toLocalTime.
			if (commands.get(position).getSendTime() != null && commands.get(position).getSendTime().length() > 0)
					holder.sendTimeView.setText(DateUtil.toLocalTime(commands.get(position).getSendTime()));
			else
				holder.sendTimeView.setText("");
			if (commands.get(position).getResponseTime() != null && commands.get(position).getResponseTime().length() > 0)
				holder.responseTimeView.setText(DateUtil.toLocalTime(commands.get(position).getResponseTime()));
			else
				holder.responseTimeView.setText("");

			return view;
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back uses the same exit animation as btn_back.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithAnimation(R.anim.activity_from_right_in,R.anim.activity_from_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
