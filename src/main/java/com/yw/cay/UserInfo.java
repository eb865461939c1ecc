/*
 * Shows and edits the signed-in user's profile. onCreate loads the cached User from UserStore into
 * the views and sends GetUserInfo; onResponse copies the server's fields into that same User,
 * saves it back and redraws. Tapping a field opens an EditDialog whose confirmed text goes through
 * updateField, which posts every profile field with only the edited one replaced. Tapping the head
 * image leads through camera or gallery, crop, PNG compression and hex encoding to an
 * UpdateUserHeadPhoto upload. photoName and photoData carry state between these steps, and
 * photoName is kept across recreation through the saved instance state.
 */
package com.yw.cay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.utils.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.json.JSONException;
import org.json.JSONObject;

import store.UserStore;

import model.User;

import app.support.AppPrefs;
import app.support.BitmapUtils;
import app.support.FadeInImageListener;
import app.support.HttpRequest;

import ui.EditDialog;
import ui.ToastUtil;

public class UserInfo extends BaseActivity implements View.OnClickListener,
		HttpRequest.ResponseListener {

	private Activity activity;
	private ImageView headImageView;
	private TextView userNameView, loginNameView, firstNameView,
			cellPhoneView, emailView, addressView;
	/**
	 * Tags for HTTP requests. Info and photo replies route through onResponse; update replies go
	 * to updateField's own listener.
	 */
	private final int requestInfo = 0, requestPhoto = 1, requestUpdate = 2;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they are compared in
	 * a different callback from the HTTP tags, so equal values do not collide.
	 */
	private final int cameraRequest = 0, albumRequest = 1, cropRequest = 2;
	/**
	 * In-memory profile shared by every method here. refreshViews(true) sets it, and server
	 * replies and edits change it in place.
	 */
	private User user;
	private UserStore userStore;
	/**
	 * photoName is the camera shot's file name in the external storage root. photoData is the hex
	 * text of the cropped image waiting to be uploaded.
	 */
	private String photoData,photoName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		// Restores photoName so that if the activity is recreated while the camera runs,
		// onActivityResult can still find the shot.
		if (savedInstanceState != null){
			photoName = savedInstanceState.getString("photoName");
		}
		App.getInstance().addActivity(this);
		this.activity = this;
		this.userStore = new UserStore();

		findViewById(R.id.top_bar_back).setOnClickListener(this);// 返回
		findViewById(R.id.top_bar_noti).setOnClickListener(this);
		findViewById(R.id.firstName).setOnClickListener(this);
		findViewById(R.id.cellPhone).setOnClickListener(this);
		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.address).setOnClickListener(this);
		headImageView = (ImageView) findViewById(R.id.userHead);
		headImageView.setOnClickListener(this);
		userNameView = (TextView) findViewById(R.id.userName);
		userNameView.setOnClickListener(this);
		loginNameView = (TextView) findViewById(R.id.loginName);
		firstNameView = (TextView) findViewById(R.id.firstNameText);
		cellPhoneView = (TextView) findViewById(R.id.cellPhoneText);
		emailView = (TextView) findViewById(R.id.emailText);
		addressView = (TextView) findViewById(R.id.addressText);

		// The request goes out first and refreshViews(true) then loads user from the store; the
		// info reply later updates that same object.
		fetchUserInfo();
		this.refreshViews(true);
		applyTheme();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Asks the server for the full profile; the reply is handled in onResponse under requestInfo.
	 */
	private void fetchUserInfo() {
		HttpRequest request = new HttpRequest(activity, requestInfo,
				false, "GetUserInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		request.setOnResponseListener(this);
		request.send(params);
	}

	/**
	 * Sends the current photoData; the reply is handled in onResponse under requestPhoto.
	 */
	private void uploadHeadPhoto() {
		HttpRequest request = new HttpRequest(activity,
				requestPhoto, true, "UpdateUserHeadPhoto");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("photo", photoData);
		request.setOnResponseListener(this);
		request.send(params);
	}

	/**
	 * 更新字段
	 */
	private void updateField(final int fieldId, final String newValue,
			String oldValue) {
		// No request is sent when the value is unchanged. The server gets the whole profile, with
		// the edited field replaced. Editing the email, for example, sends the new primaryEmail
		// and takes userName, contact, cellPhone and address1 from user. "contact" maps to the
		// first name.
		if (newValue.equals(oldValue))
			return;
		HttpRequest request = new HttpRequest(activity,
				requestUpdate, true, "UpdateUserInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		if (fieldId == R.string.user_name) {
			params.put("userName", newValue);
		} else {
			params.put("userName", user.getUserName());
		}
		if (fieldId == R.string.contact) {
			params.put("contact", newValue);
		} else {
			params.put("contact", user.getFirstName());
		}
		if (fieldId == R.string.cell_phone) {
			params.put("cellPhone", newValue);
		} else {
			params.put("cellPhone", user.getCellPhone());
		}
		if (fieldId == R.string.email) {
			params.put("primaryEmail", newValue);
		} else {
			params.put("primaryEmail", user.getPrimaryEmail());
		}
		if (fieldId == R.string.address) {
			params.put("address1", newValue);
		} else {
			params.put("address1", user.getAddress());
		}
		// A listener of its own keeps fieldId and newValue for the reply. On Code 1 it updates
		// user, the matching view and the matching store column. Any other code shows a toast and
		// leaves user unchanged.
		request.setOnResponseListener(new HttpRequest.ResponseListener() {
			@Override
			public void onResponse(String method, int requestType,
					String responseBody) {
				try {
					JSONObject json = new JSONObject(responseBody);
					if (requestType == requestUpdate) {
						if (json.getInt("Code") == 1) {
							ContentValues values = new ContentValues();
							if (fieldId == R.string.user_name) {
								values.put("UserName", newValue);
								user.setUserName(newValue);
								userNameView.setText(user.getUserName());
							}
							if (fieldId == R.string.contact) {
								values.put("FirstName", newValue);
								user.setFirstName(newValue);
								firstNameView.setText(user.getFirstName());
							}
							if (fieldId == R.string.cell_phone) {
								values.put("CellPhone", newValue);
								user.setCellPhone(newValue);
								cellPhoneView.setText(user.getCellPhone());
							}
							if (fieldId == R.string.email) {
								values.put("PrimaryEmail", newValue);
								user.setPrimaryEmail(newValue);
								emailView.setText(user.getPrimaryEmail());
							}
							if (fieldId == R.string.address) {
								values.put("Address", newValue);
								user.setAddress(newValue);
								addressView.setText(user.getAddress());
							}
							// Only the changed column is written for this user id.
							UserStore userStore = new UserStore();
							userStore.update(user.getUserId(), values);
						} else {
							ToastUtil.makeText(R.string.speed_warning_error).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		request.send(params);
	}

	/**
	 * Lower-case hex, two digits per byte: {10, -1} gives "0a" then "ff", so "0aff". The 0xFF mask
	 * turns the signed -1 into 255, and the padding adds the leading zero to "a". Null or empty
	 * input returns null.
	 */
	public static String bytesToHex(byte[] bytes) {
		if (bytes != null && bytes.length > 0) {
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				int v = bytes[i] & 0xFF;
				String hv = Integer.toHexString(v);
				if (hv.length() < 2) {
					stringBuilder.append(0);
				}
				stringBuilder.append(hv);
			}
			return stringBuilder.toString();
		} else {
			return null;
		}
	}

	/**
	 * With flush true, user is reloaded from the store by SelectUserID; with false, the object
	 * already in memory is redrawn. The login name comes from the "LoginUser" preference, not from
	 * user.
	 */
	private void refreshViews(boolean flush) {
		if (flush) {
			user = this.userStore.getUser(AppPrefs.getInstance().getInt("SelectUserID"));
		}
		ImageLoader.getInstance().displayImage(user.getHeadImg(), headImageView, new FadeInImageListener());
		userNameView.setText(user.getUserName());
		loginNameView.setText(AppPrefs.getInstance().getString("LoginUser"));
		firstNameView.setText(user.getFirstName());
		cellPhoneView.setText(user.getCellPhone());
		emailView.setText(user.getPrimaryEmail());
		addressView.setText(user.getAddress());
	}

	private void applyTheme() {
		findViewById(R.id.logo).setBackgroundResource(
				App.getInstance().getSkin().getLogoBackground());
		findViewById(R.id.appname).setBackgroundResource(
				App.getInstance().getSkin().getAppNameBackground());
	}

	/**
	 * The bitmap comes from the "data" extra that cropImage asks for with return-data. It is shown
	 * before the upload so the new head appears at once; null extras do nothing.
	 */
	private void onCropped(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			headImageView.setImageBitmap(photo);
			byte[] compressedPhoto = compressBitmap(photo);
			photoData = bytesToHex(compressedPhoto);
			uploadHeadPhoto();
		}
	}

	@Override
	public void onResponse(String method, int requestType, String responseBody) {
		// Handles info and photo replies; a JSONException is only logged.
		try {
			JSONObject json = new JSONObject(responseBody);
			if (requestType == requestInfo) {
				if (json.getInt("Code") == 1) {
					// 存储登录信息
					user.setUserId(json.getInt("UserID"));
					// The notification switches arrive as strings, and only "1" counts as on when
					// copied into the preferences below.
					user.setUserName(json.getString("UserName"));
					user.setLoginName(json.getString("LoginName"));
					user.setHeadImg(json.getString("HeadImg"));
					user.setFirstName(json.getString("FirstName"));
					user.setCellPhone(json.getString("CellPhone"));
					user.setPrimaryEmail(json.getString("PrimaryEmail"));
					user.setAddress(json.getString("Address1"));
					user.setIsSOS(json.getString("IsSOS"));
					user.setIsVibrate(json.getString("IsVibrate"));
					user.setIsOffLine(json.getString("IsOffLine"));
					user.setIsLowbat(json.getString("IsLowbat"));
					user.setIsPowerOff(json.getString("IsPowerOff"));
					user.setIsEnter(json.getString("IsEnter"));
					user.setIsExit(json.getString("IsExit"));
					user.setIsExpired(json.getString("IsExpired"));
					user.setIsOpen(json.getString("IsOpen"));
					user.setIsSound(json.getString("IsSound"));
					user.setIsShake(json.getString("IsShake"));
					AppPrefs.getInstance().setBoolean("IsNoti",
							user.getIsOpen().equals("1"));
					AppPrefs.getInstance().setBoolean("IsNotiSound",
							user.getIsSound().equals("1"));
					AppPrefs.getInstance().setBoolean("IsNotiVibrate",
							user.getIsVibrate().equals("1"));
					// The whole user is saved under SelectUserID, then the views are redrawn
					// without reloading from the store.
					this.userStore.update(AppPrefs.getInstance().getInt("SelectUserID"), user);
					refreshViews(false);
				} else {
					ToastUtil.makeText(R.string.alarm_dialog_arg_error).show();
				}
			} else if (requestType == requestPhoto) {
				if (json.getInt("Code") == 1) {
					// 删掉现有头像，保存新头像
					DiskCacheUtils.removeFromCache(user.getHeadImg(),
							ImageLoader.getInstance().getDiskCache());
					// The old URL is removed from both the disk and memory caches before it is
					// replaced, so ImageLoader will not show the previous picture from cache.
					MemoryCacheUtils.removeFromCache(user.getHeadImg(), ImageLoader.getInstance()
							.getMemoryCache());
					user.setHeadImg(json.getString("PhotoUrl"));
					// Clears the uploaded data so it is not sent again.
					photoData = "";
				} else {
					ToastUtil.makeText(R.string.speed_warning_error).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public byte[] compressBitmap(Bitmap bit) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encodes the bitmap as PNG into an in-memory byte array.
		bit.compress(Bitmap.CompressFormat.PNG, 50, baos);
		return baos.toByteArray();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera writes the shot to the file given as EXTRA_OUTPUT, so this branch checks for
		// that file instead of data. A capture that left no file does nothing.
		if (requestCode == cameraRequest) {
			File picture = new File(Environment.getExternalStorageDirectory()+ "/" + photoName);
			if (picture.exists()) {
				BitmapUtils.compressImageToFile(photoName);
				cropImage(Uri.fromFile(picture));
			}
		}
		// The album and crop results need data; a null intent is ignored.
		if ( data != null) {
			if (requestCode == albumRequest) {
				Uri originalUri =  data.getData();
				cropImage( originalUri);
			} else if (requestCode == cropRequest) {
				onCropped(data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_bar_back:
			finishWithAnimation(R.anim.main_in, R.anim.main_out);
			break;
		case R.id.userHead:
			new AlertDialog.Builder(activity).setTitle(R.string.head_photo)
					.setItems(R.array.head_photo_sources, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 of head_photo_sources opens the camera; any other item opens
							// the gallery picker.
							if (which == 0) {
								// A timestamp name gives each capture a new file.
								photoName = System.currentTimeMillis() + ".jpg";
								Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
										new File(Environment.getExternalStorageDirectory(), photoName)));
								startActivityForResult(camera, cameraRequest);
							} else {
								startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), albumRequest);
							}
						}
					}).show();
			break;
		case R.id.userName:
			final EditDialog dialogUserName = new EditDialog(activity,
					R.string.user_name, InputType.TYPE_CLASS_TEXT);
			dialogUserName.setInputText(user.getUserName());
			dialogUserName.setOnETClickListener(new EditDialog.OnEditConfirmListener() {
				@Override
				public void onConfirm(String input) {
					// Empty input is ignored, so a dialog never clears a field.
					if (!TextUtils.isEmpty(input)) {
						updateField(R.string.user_name, input,
								user.getUserName());
					}
				}
			});
			dialogUserName.show();
			// The 20-character limit is set on the dialog's edit text after it is shown, and only
			// for the user name.
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(20);
			dialogUserName.editText.setFilters(filters);
			break;
		case R.id.firstName:
			final EditDialog dialogFirstName = new EditDialog(activity,
					R.string.contact, InputType.TYPE_CLASS_TEXT);
			dialogFirstName.setInputText(user.getFirstName());
			dialogFirstName.setOnETClickListener(new EditDialog.OnEditConfirmListener() {
				@Override
				public void onConfirm(String input) {
					if (!TextUtils.isEmpty(input)) {
						updateField(R.string.contact, input,
								user.getFirstName());
					}
				}
			});
			dialogFirstName.show();
			break;
		case R.id.cellPhone:
			final EditDialog dialogCellPhone = new EditDialog(activity,
					R.string.cell_phone, InputType.TYPE_CLASS_PHONE);
			dialogCellPhone.setInputText(user.getCellPhone());
			dialogCellPhone.setOnETClickListener(new EditDialog.OnEditConfirmListener() {
				@Override
				public void onConfirm(String input) {
					if (!TextUtils.isEmpty(input)) {
						updateField(R.string.cell_phone, input,
								user.getCellPhone());
					}
				}
			});
			dialogCellPhone.show();
			break;
		case R.id.email:
			final EditDialog dialogEmail = new EditDialog(activity,
					R.string.email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			dialogEmail.setInputText(user.getPrimaryEmail());
			dialogEmail.setOnETClickListener(new EditDialog.OnEditConfirmListener() {
				@Override
				public void onConfirm(String input) {
					if (!TextUtils.isEmpty(input)) {
						updateField(R.string.email, input,
								user.getPrimaryEmail());
					}
				}
			});
			dialogEmail.show();
			break;
		case R.id.address:
			final EditDialog dialogAddress = new EditDialog(activity,
					R.string.address, InputType.TYPE_CLASS_TEXT);
			dialogAddress.setInputText(user.getAddress());
			dialogAddress.setOnETClickListener(new EditDialog.OnEditConfirmListener() {
				@Override
				public void onConfirm(String input) {
					if (!TextUtils.isEmpty(input)) {
						updateField(R.string.address, input,
								user.getAddress());
					}
				}
			});
			dialogAddress.show();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key uses the same animated finish as the top bar back button.
			finishWithAnimation(R.anim.main_in, R.anim.main_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 保存instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// photoName is saved so the camera result can be found after recreation.
		savedInstanceState.putString("photoName", photoName);
		super.onSaveInstanceState(savedInstanceState);
	}

	public void cropImage(Uri uri) {

		// Asks for a 1:1 crop scaled to 128 by 128 with return-data, so the cropped bitmap comes
		// back in the intent extras that onCropped reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputY", 128);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, cropRequest);

	}

}
