/*
 * Shows the remote commands available for one device and sends the chosen command, with its
 * parameters, to the server. The command list is read from a JSON set cached in AppPrefs per model
 * and per locale. If nothing is cached, GetDeviceSetFormat downloads and caches it, and the list
 * is read again. Whenever a list exists, GetCommandSet fetches the last-sent values, which prefill
 * the detailed forms. All three HTTP calls report to onResponse, which tells them apart by the
 * request type id. A broadcast receiver, registered in onCreate and removed in onDestroy, keeps
 * the unread-record badge current.
 */
package com.yw.cay;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yw.cay.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yw.utils.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.CommandItem;
import model.DeviceInfo;
import store.DeviceStore;
import app.support.AppPrefs;
import app.support.FadeInImageListener;
import app.support.HttpRequest;
import app.support.IconResourceMap;
import ui.CommandForm;
import ui.ConfirmDialog;
import ui.EditDialog;
import ui.ToastUtil;

public class Command extends BaseActivity implements View.OnClickListener,
		HttpRequest.ResponseListener
{
	/**
	 * Holds this activity so the anonymous listeners below have a Context without writing
	 * Command.this.
	 */
	private Activity activity;

	private TextView unreadBadge;

	private DeviceStore deviceStore = new DeviceStore();

	/**
	 * Comes from the "DeviceID" extra, or from the stored "SelectDeviceID" when the extra is
	 * missing.
	 */
	private int deviceId;

	/**
	 * Looked up once in onCreate; its model id picks which cached command set is read and whether
	 * the extra local item is added.
	 */
	private DeviceInfo deviceInfo;

	private ListView listView;

	/**
	 * Filled by loadCommandItems in the order of the cached set; row positions in the list match
	 * indexes here, and the click handler reads items by position directly.
	 */
	private List<CommandItem> items = new ArrayList<CommandItem>();

	private CommandAdapter adapter;

	/**
	 * Maps a command name to its last sent value string as returned by GetCommandSet, with fields
	 * separated by "|"; read only to prefill type-2 form dialogs.
	 */
	private Map<String, String> savedValues = new HashMap<String, String>();

	private ConfirmDialog confirmDialog;

	/**
	 * Request type ids are passed to HttpRequest and come back in onResponse to select the parsing
	 * branch, so the three must stay distinct.
	 */
	private final int sendCommandRequest = 0;

	private final int getCommandsRequest = 1;

	private final int getFormatRequest = 2;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Uses the launcher icon when the URL is empty or loading fails, and caches remote icons in
	 * memory and on disk.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher)
			.cacheInMemory(true).cacheOnDisk(true).build();

	private IconResourceMap iconMap = new IconResourceMap();

	/**
	 * Any unread-message broadcast just re-reads the stored count and redraws the badge.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateUnreadBadge();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_command);

		App.getInstance().addActivity(this);

		// -1 marks a missing extra, in which case the stored selection is used.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1)
		{
			deviceId = AppPrefs.getInstance().getInt("SelectDeviceID");
		}

		activity = this;

		findViewById(R.id.iv_commandPage_back).setOnClickListener(this);
		findViewById(R.id.iv_commandPage_record).setOnClickListener(this);
		unreadBadge = (TextView) findViewById(R.id.badge);

		listView = (ListView) findViewById(R.id.lv_listView);

		applyTheme();

		// Must run before loadCommandItems, which reads deviceInfo.getModelId().
		deviceInfo = deviceStore.getDeviceInfo(deviceId);

		// Passing true allows one GetDeviceSetFormat download when the cache yields no items.
		loadCommandItems(true);

		adapter = new CommandAdapter(activity);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Type comes from the cached set: 0 acts on the command string itself, 1 confirms
				// and then sends with an empty parameter, 2 opens a form dialog.
				switch (items.get(position).getType())
				{
				case 0:
					// "long_audio" sends nothing here; it opens the Audio screen for this device.
					if (items.get(position).getCommand().equals("long_audio"))
					{
						Intent _intent = new Intent(activity, Audio.class);
						_intent.putExtra("DeviceID", deviceId);
						startActivity(_intent);
					}
					else if (items.get(position).getCommand().equals("offline_activation"))
					{
						// Only added locally for model 182. Asks for a phone number, remembers it
						// per device under "ALAPhone DeviceID" plus the id, and sends a fixed SMS
						// straight from this phone rather than through the server.
						final EditDialog dialog = new EditDialog(activity,
								R.string.offlineActivePhone);
						dialog.setOnETClickListener(new EditDialog.OnEditConfirmListener()
						{
							@Override
							public void onConfirm(String text)
							{
								// Empty input shows a toast and sends no SMS.
								if (TextUtils.isEmpty(text))
								{
									ToastUtil.makeText(2131427587).show();
									return;
								}
								AppPrefs.getInstance().setString(
										"ALAPhone DeviceID" + String.valueOf(deviceId), text);
								SmsManager.getDefault().sendTextMessage(text, null, "LMT,0#", null,
										null);
							}
						});
						dialog.show();
						dialog.editText.setInputType(InputType.TYPE_CLASS_PHONE);
						dialog.editText.setHint(R.string.inputPhone);
						// Prefills the number stored for this device on a previous confirm.
						dialog.editText.setText(AppPrefs.getInstance().getString(
								"ALAPhone DeviceID" + String.valueOf(deviceId)));
					}
					else if (items.get(position).getCommand().equals("TOUCHUAN1"))
					{
						final EditDialog dialog = new EditDialog(activity, R.string.intervalInput);
						dialog.setOnETClickListener(new EditDialog.OnEditConfirmListener()
						{
							@Override
							public void onConfirm(String text)
							{
								if (TextUtils.isEmpty(text))
								{
									ToastUtil.makeText(R.string.tip_edit_empty).show();
									return;
								}
								// Text that does not parse becomes -1, so it fails the range check
								// like any out-of-range value: "abc" gives -1 and is rejected,
								// "300" passes, "301" is rejected.
								int i;
								try
								{
									i = Integer.parseInt(text);
								}
								catch (NumberFormatException e)
								{
									i = -1;
								}
								if (i < 0 || i > 300)
								{
									ToastUtil.makeText(R.string.tip_edit_empty).show();
									return;
								}
								// Sends the raw text, not the parsed int, so "007" goes out as
								// "007".
								sendCommand(items.get(position).getCommand(), text, items.get(
										position).getRequest());
							}
						});
						dialog.show();
						dialog.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
						dialog.editText.setHint(R.string.inputInterval);
						dialog.messageView.setText(R.string.intervalTip);
					}
					else if (items.get(position).getCommand().equals("TOUCHUAN2"))
					{
						final EditDialog dialog = new EditDialog(activity, R.string.IntervalSni);
						dialog.setOnETClickListener(new EditDialog.OnEditConfirmListener()
						{
							@Override
							public void onConfirm(String text)
							{
								if (TextUtils.isEmpty(text))
								{
									ToastUtil.makeText(R.string.tip_edit_empty).show();
									return;
								}
								int i;
								try
								{
									i = Integer.parseInt(text);
								}
								catch (NumberFormatException e)
								{
									i = -1;
								}
								// Inclusive range 1 to 99, so "0" and "100" are rejected.
								if (i < 1 || i > 99)
								{
									ToastUtil.makeText(R.string.tip_edit_empty).show();
									return;
								}
								sendCommand(items.get(position).getCommand(), text, items.get(
										position).getRequest());
							}
						});
						dialog.show();
						dialog.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
						dialog.editText.setHint(R.string.InputIntervalSni);
						dialog.messageView.setText(R.string.IntervalSniTip);
					}
					else if (items.get(position).getCommand().equals("TOUCHUAN"))
					{
						final EditDialog dialog = new EditDialog(activity, R.string.InputList);
						dialog.setOnETClickListener(new EditDialog.OnEditConfirmListener()
						{
							@Override
							public void onConfirm(String text)
							{
								// Only emptiness is checked here; any other text is sent
								// unchanged.
								if (TextUtils.isEmpty(text))
								{
									ToastUtil.makeText(R.string.InputListHint).show();
									return;
								}
								sendCommand(items.get(position).getCommand(), text, items.get(
										position).getRequest());
							}
						});
						dialog.show();
						dialog.editText.setHint(R.string.InputList);
					}
					else
					{
						// Any other type-0 command string is treated as a URL and opened in
						// CommandWeb.
						Intent _intent = new Intent(activity, CommandWeb.class);
						_intent.putExtra("url", items.get(position).getCommand());
						startActivity(_intent);
					}

					break;
				case 1:// 强制确认类
					confirmDialog = new ConfirmDialog(activity, items.get(position).getName());
					confirmDialog.setOnOKClickListener(new ConfirmDialog.OnConfirmListener()
					{
						@Override
						public void onConfirm()
						{
							// The item is looked up by position again when OK is pressed.
							sendCommand(items.get(position).getCommand(), "",
									items.get(position).getRequest());
						}
					});
					confirmDialog.show();
					// The item's config string serves as the confirmation message.
					confirmDialog.messageView.setText(items.get(position).getConfig());
					confirmDialog.messageView.setVisibility(View.VISIBLE);
					break;
				case 2:// 详细对话框指令类
					showCommandDialog(items.get(position));
					break;
				}
			}
		});

		registerUnreadReceiver();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.iv_commandPage_back:
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.iv_commandPage_record:
			// Resets the selected user's unread count to 0 before opening the records screen, so
			// onResume hides the badge on return.
			AppPrefs.getInstance().setUserInt("UnReadMsg", AppPrefs.getInstance().getInt("SelectUserID"), 0);
			startActivity(new Intent(activity, CommandRecord.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}

	/**
	 * Posts SendCommand with the stored login name, password and mode, the device id, the command
	 * and its parameter string; the reply is handled in onResponse under sendCommandRequest.
	 */
	private void sendCommand(String command, String parameter, int type)
	{
		HttpRequest request = new HttpRequest(activity, sendCommandRequest, true, "SendCommand");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("deviceId", deviceId);
		params.put("commandType", command);
		params.put("commandParam", parameter);
		request.setOnResponseListener(this);
		request.send(params);
	}

	/**
	 * Asks the server for the values last sent to this device; onResponse stores them in
	 * savedValues.
	 */
	private void requestCommandSet()
	{
		HttpRequest request = new HttpRequest(activity, getCommandsRequest, true, "GetCommandSet");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("deviceId", deviceId);
		request.setOnResponseListener(this);
		request.send(params);
	}

	/**
	 * Reads the cached set under "Model" + model id + "Language" + locale. For example, model 182
	 * in locale en_US gives "Model182Languageen_US". Each element of "set" must carry all seven
	 * keys. A missing key or malformed JSON throws, which ends parsing; any items already added
	 * stay in the list.
	 */
	private void loadCommandItems(boolean load)
	{
		try
		{
			String source = AppPrefs.getInstance().getStringKeyed("DeviceSet",
					"Model" + deviceInfo.getModelId() + "Language" + Locale.getDefault().toString());
			JSONObject json = new JSONObject(source);
			JSONArray array = json.getJSONArray("set");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject obj = array.getJSONObject(i);
				CommandItem item = new CommandItem();
				item.setModel(deviceInfo.getModelId());
				item.setName(obj.getString("name"));
				item.setPic(obj.getString("pic"));
				item.setType(obj.getInt("type"));
				item.setCommand(obj.getString("command"));
				item.setRequest(obj.getInt("request"));
				item.setConfig(obj.getString("config"));
				items.add(item);
			}

			// Model 182 gets one extra item built here, since offline activation is not in the
			// downloaded set.
			if (deviceInfo.getModelId() == 182)
			{
				CommandItem lxjh = new CommandItem();
				lxjh.setModel(deviceInfo.getModelId());
				lxjh.setName(getString(R.string.offlineActivePhone));
				lxjh.setPic("lxjh_icon");
				lxjh.setType(0);
				lxjh.setCommand("offline_activation");
				lxjh.setRequest(0);
				lxjh.setConfig("");
				items.add(lxjh);
			}
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		// With items, the saved values are fetched. With none, the format is downloaded, but only
		// when load is true. The download's handler calls back with false, so an empty result
		// cannot request again in a loop.
		if (items.size() > 0)
		{
			requestCommandSet();
		}
		else
		{
			if (load)
			{
				requestDeviceSetFormat();
			}
		}
	}

	/**
	 * Downloads the command sets for all models in the current locale; onResponse caches each one
	 * under its own model key.
	 */
	private void requestDeviceSetFormat()
	{
		HttpRequest request = new HttpRequest(activity, getFormatRequest, true, "GetDeviceSetFormat");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		params.put("language", Locale.getDefault().toString());
		request.setOnResponseListener(this);
		request.send(params);
	}

	/**
	 * Parses the body once. A malformed body or missing key only prints a stack trace, with no
	 * toast.
	 */
	@Override
	public void onResponse(String requestName, int requestType, String content)
	{
		try
		{
			JSONObject json = new JSONObject(content);
			if (requestType == sendCommandRequest)
			{
				int code = json.getInt("Code");
				// Code 1 shows the SMS-sent toast and refreshes savedValues so the next form opens
				// with the just-sent parameters. Code 13 shows the GPRS toast, and every other
				// code shows the failure toast.
				if (code == 1)
				{
					ToastUtil.makeText(R.string.tip_commandsent_sms).show();
					requestCommandSet();
				}
				else if (code == 13)
				{
					ToastUtil.makeText(R.string.tip_commandsent_gprs).show();
				}
				else
				{
					ToastUtil.makeText(R.string.tip_commandsent_fail).show();
				}
			}
			else if (requestType == getCommandsRequest)
			{
				if (json.getInt("Code") == 1)
				{
					JSONArray array = json.getJSONArray("List");
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject obj = array.getJSONObject(i);
						savedValues.put(obj.getString("Command"), obj.getString("Value"));
					}
				}
			}
			else if (requestType == getFormatRequest)
			{
				if (json.getInt("Code") == 1)
				{
					JSONArray array = json.getJSONArray("list");
					// Each element is stored whole under a key built from its own "model" field.
					// The loop runs backwards, so if two elements share a model, the one earlier
					// in the array is written last and wins.
					for (int i = array.length() - 1; i >= 0; i--)
					{
						JSONObject obj = array.getJSONObject(i);
						AppPrefs.getInstance().setStringKeyed(
								"DeviceSet",
								"Model" + obj.getString("model") + "Language"
										+ Locale.getDefault().toString(), obj.toString());
					}
					// Re-reads the now-cached set with load false, then redraws the list.
					loadCommandItems(false);
					adapter.notifyDataSetChanged();
				}
			}
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * One row per entry in items, showing its icon and name.
	 */
	private class CommandAdapter extends BaseAdapter
	{
		private Context context;

		public CommandAdapter(Context _context)
		{
			context = _context;
			imageLoader.init(ImageLoaderConfiguration.createDefault(_context));
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position, not the CommandItem; callers read items directly.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final CommandViewHolder holder = new CommandViewHolder();
			final View view = LayoutInflater.from(context).inflate(R.layout.item_command_page,
					parent, false);
			holder.icon = (ImageView) view.findViewById(R.id.iv_item_command_page_icon);
			holder.label = (TextView) view.findViewById(R.id.tv_item_command_page_name);

			// A pic containing "http" is loaded from the network. Otherwise the name, such as
			// "lxjh_icon", is mapped to a local drawable by IconResourceMap.
			if (items.get(position).getPic().contains("http"))
			{
				imageLoader.displayImage(items.get(position).getPic(), holder.icon, displayOptions,
						new FadeInImageListener());
			}
			else
			{
				holder.icon.setImageResource(iconMap.getResourceId(items.get(position).getPic()));
			}

			holder.label.setText(items.get(position).getName());

			return view;
		}
	}

	class CommandViewHolder
	{
		ImageView icon;

		TextView label;
	}

	/**
	 * The currently open detail dialog, shared by showCommandDialog, its two buttons and
	 * submitCommandForm, which closes it after sending.
	 */
	Dialog dialog;

	private void showCommandDialog(final CommandItem item)
	{
		// Cancels any earlier dialog first, so only one detail dialog is open at a time.
		if (dialog != null)
		{
			dialog.cancel();
		}

		View view = getLayoutInflater().inflate(R.layout.dialog_command_set, null);

		dialog = new Dialog(Command.this, R.style.MyDialogStyleBottom);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		final LinearLayout panel = (LinearLayout) view.findViewById(R.id.ll_commandDialog_panel);
		// CommandForm builds one input view per parameter of the item. Its types, views and
		// formats lists share the same indexes.
		final CommandForm form = new CommandForm(activity, item);
		panel.addView(form.getView());

		// Prefills after the form exists, so every field view can be looked up by index.
		fillSavedValues(form);

		TextView title = (TextView) view.findViewById(R.id.tv_commandDialog_title);
		title.setText(item.getName());
		Button cancel = (Button) view.findViewById(R.id.b_commandDialog_cancel);
		Button send = (Button) view.findViewById(R.id.b_commandDialog_send);

		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});

		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				submitCommandForm(form);
			}
		});

		// Applies the full-width, content-height window attributes before showing, so the
		// bottom-styled dialog spans the screen.
		dialog.onWindowAttributesChanged(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Joins the field values with "|". For example, text "A", a spinner set to the second option
	 * of "x,y", and number "5" give "A|y|5". It stops at the first invalid field with a toast,
	 * sends nothing, and leaves the dialog open.
	 */
	private void submitCommandForm(CommandForm form)
	{
		String resultCommand = "";
		for (int i = 0; i < form.types.size(); i++)
		{
			int type = form.types.get(i);
			switch (type)
			{
			case 0:// text
				EditText text = (EditText) form.views.get(i);
				if (form.isValidText(form.formats[i], text.getText().toString()))
				{
					resultCommand += text.getText().toString();
					break;
				}
				else
				{
					ToastUtil.makeText(R.string.tip_edit_empty).show();
					return;
				}
			case 1:// spin
				Spinner spinner = (Spinner) form.views.get(i);
				// Spinner options are the sixth "-"-separated segment of the field's format, split
				// on commas; the selected position picks the value sent.
				resultCommand += form.formats[i].split("-")[5].split(",")[spinner.getSelectedItemPosition()];
				break;
			case 2:// number
				EditText number = (EditText) form.views.get(i);
				if (form.isValidNumber(form.formats[i], number.getText().toString()))
				{
					resultCommand += number.getText().toString();
					break;
				}
				else
				{
					ToastUtil.makeText(R.string.tip_edit_error).show();
					return;
				}
			}

			// The separator goes only between fields, so there is no trailing "|".
			if (i < form.types.size() - 1)
			{
				resultCommand += "|";
			}
		}

		sendCommand(form.item.getCommand(), resultCommand, form.item.getRequest());

		// Reached only after a successful send call; every invalid field returns earlier.
		dialog.cancel();
	}

	/**
	 * Reverses submitCommandForm: the saved string is split on "|" and fields are filled by index.
	 * Extra fields beyond the saved values keep their defaults. A spinner is set to the option
	 * whose text equals the saved value, and with no match its selection is left unchanged.
	 */
	private void fillSavedValues(CommandForm form)
	{
		if (!savedValues.containsKey(form.item.getCommand()))
		{
			return;
		}

		// The pipe is escaped because split takes a regular expression, in which a bare "|" would
		// match the empty string.
		String[] values =  savedValues.get(form.item.getCommand()).split("\\|");
		System.out.println("size:"+form.types.size());
		for (int i = 0; i < form.types.size(); i++)
		{
			int type = form.types.get(i);
			switch (type)
			{
			case 0:// text
				EditText text = (EditText) form.views.get(i);
				if (i< values.length)
				{
					text.setText(values[i]);
				}
				break;
			case 1:// spin
				Spinner spinner = (Spinner)form.views.get(i);
				
				if (i< values.length)
				{
					String parts[] = form.formats[i].split("-")[5].split(",");
					for (int j = 0; j < parts.length; j++)
					{
						if (parts[j].equals(values[i]))
						{
							spinner.setSelection(j);
							break;
						}
					}					
				}				
				break;
			case 2:// number
				EditText number = (EditText) form.views.get(i);
				if (i< values.length)
				{
					number.setText(values[i]);
				}
				break;
			}
		}
	}

	private void registerUnreadReceiver()
	{
		// The same action string must be used by whatever sends the unread broadcast; priority 5
		// only orders it among ordered-broadcast receivers.
		IntentFilter filter = new IntentFilter("CAY.BrodcastForUnreadMsg");
		filter.setPriority(5);
		// From Android O up, the overload with an export flag is used; older versions take the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
	    {
	    	registerReceiver(receiver, filter, RECEIVER_EXPORTED);
	    }
	    else
	    {
	    	registerReceiver(receiver, filter);
	    }
	}

	private void unregisterUnreadReceiver()
	{
		// Any exception is swallowed so that onDestroy always completes.
		try
		{
			unregisterReceiver(receiver);
		}
		catch (Exception e)
		{
			// receiver was not registered
		}
	}

	/**
	 * Applies the current skin's page and header backgrounds. It runs in onCreate and again in
	 * onResume, so a skin changed on another screen shows on return.
	 */
	private void applyTheme()
	{
		findViewById(R.id.rl_commandPage_panel).setBackgroundResource(
				App.getInstance().getSkin().getPageBackground());
		findViewById(R.id.rl_commandPage_header).setBackgroundResource(
				App.getInstance().getSkin().getHeaderBackground());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterUnreadReceiver();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Handles Back on key-down with the same slide-out animation as the header back button.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applyTheme();
		updateUnreadBadge();
	}

	/**
	 * Reads the selected user's stored "UnReadMsg" count. For example, 150 shows "99+", 7 shows
	 * "7", and 0 or less hides the badge.
	 */
	private void updateUnreadBadge()
	{
		if (AppPrefs.getInstance().getUserInt("UnReadMsg", AppPrefs.getInstance().getInt("SelectUserID")) > 0)
		{
			if (AppPrefs.getInstance().getUserInt("UnReadMsg", AppPrefs.getInstance().getInt("SelectUserID")) > 99)
			{
				unreadBadge.setText("99+");
			}
			else
			{
				unreadBadge.setText(String.valueOf(AppPrefs.getInstance().getUserInt("UnReadMsg",
						AppPrefs.getInstance().getInt("SelectUserID"))));
			}
			unreadBadge.setVisibility(View.VISIBLE);
		}
		else
		{
			unreadBadge.setVisibility(View.GONE);
		}
	}
}
