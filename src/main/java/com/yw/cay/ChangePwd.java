/*
 * Lets the user change the account password. Each of the three input fields has a clear button
 * that appears while the field has text and hides once it is empty after trimming. Submitting
 * checks that all fields are filled and that the new and confirmation values match, sends a
 * ChangePassword request with the stored credentials, and stops MService until the reply arrives.
 * On success onResponse stores the new password, including the remembered one for the current
 * login mode, restarts the service if notifications are on and closes the screen with an
 * animation.
 */
package com.yw.cay;

import ui.ToastUtil;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import app.support.AppPrefs;
import app.support.HttpRequest;
import com.yw.cay.service.MService;
import com.yw.utils.App;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwd extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener{
	
	private ChangePwd activity;
	
	private ImageView clearOldPwdButton;
	private ImageView clearNewPwdButton;
	private ImageView clearConfirmPwdButton;
	private EditText oldPwdInput;
	private EditText newPwdInput;
	private EditText confirmPwdInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		this.setContentView(R.layout.activity_change_pwd);
		
		activity = this;
		
		findViewById(R.id.iv_back).setOnClickListener(this);
		// The submit control is looked up by a raw resource id, and onClick matches the same
		// number to call submitChange.
		findViewById(2131165310).setOnClickListener(this);
		clearOldPwdButton = (ImageView) findViewById(R.id.tv_clear_oldpwd);
		clearNewPwdButton = (ImageView) findViewById(R.id.tv_clear_newpwd);
		clearConfirmPwdButton = (ImageView) findViewById(R.id.tv_clear_pwd);
		clearOldPwdButton.setOnClickListener(this);
		clearNewPwdButton.setOnClickListener(this);
		clearConfirmPwdButton.setOnClickListener(this);
		oldPwdInput = (EditText) findViewById(R.id.et_oldpwd);
		newPwdInput = (EditText) findViewById(R.id.et_newpwd);
		confirmPwdInput = (EditText) findViewById(R.id.et_pwd);
		oldPwdInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit, including a deletion, shows the clear button; afterTextChanged hides
				// it again if only whitespace remains.
				clearOldPwdButton.setVisibility(View.VISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				String trim = oldPwdInput.getText().toString().trim();
				if (TextUtils.isEmpty(trim)) {
					clearOldPwdButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		newPwdInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearNewPwdButton.setVisibility(View.VISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				String trim = newPwdInput.getText().toString().trim();
				if (TextUtils.isEmpty(trim)) {
					clearNewPwdButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		confirmPwdInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearConfirmPwdButton.setVisibility(View.VISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				String trim = confirmPwdInput.getText().toString().trim();
				if (TextUtils.isEmpty(trim)) {
					clearConfirmPwdButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		applyTheme();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finishWithAnimation(R.anim.my_scale_action, R.anim.my_alpha_action);
				break;
			case 2131165310:
				submitChange();
				break;
			case R.id.tv_clear_oldpwd:
				// Clearing fires the field's watcher, which hides this button.
				oldPwdInput.getText().clear();
				break;
			case R.id.tv_clear_newpwd:
				newPwdInput.getText().clear();
				break;
			case R.id.tv_clear_pwd:
				confirmPwdInput.getText().clear();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Inputs are trimmed before the checks, so leading or trailing spaces never become part of the
	 * new password. An empty field returns with no message; only a mismatch shows a toast.
	 */
	private void submitChange(){
		String oldPwd = oldPwdInput.getText().toString().trim();
		String newPwd = newPwdInput.getText().toString().trim();
		String confirmPwd = confirmPwdInput.getText().toString().trim();
		
		if(TextUtils.isEmpty(oldPwd)){
			
			return;
		}
		if(TextUtils.isEmpty(newPwd)){
			return;
		}
		if(TextUtils.isEmpty(confirmPwd)){
			return;
		}
		if(!newPwd.equals(confirmPwd)){
			ToastUtil.makeText(R.string.pwd_not_equal).show();
			return;
		}
		
		HttpRequest request = new HttpRequest(activity, 0, true, "ChangePassword");
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("loginName", AppPrefs.getInstance().getString("LoginName"));
		params.put("password", AppPrefs.getInstance().getString("LoginPwd"));
		params.put("loginType", AppPrefs.getInstance().getInt("LoginMode"));
		// oldPassword is the typed value, while password is the stored one; both are sent as they
		// are.
		params.put("oldPassword", oldPwd);
		params.put("newPassword", newPwd);
		
		request.setOnResponseListener(this);
		
		request.send(params);
		
		// The service is stopped while the change is pending. onResponse starts it again when IsNoti
		// is set, also when the request fails.
		stopService(new Intent(activity, MService.class));
	}
	
	/**
	 * Only step 0 is handled. Each outcome, whether success, an error Code or an unparsable body,
	 * restarts MService when IsNoti is true, matching the stop in submitChange.
	 */
	@Override public void onResponse(final String method, final int step, final String body) {
		try {
			JSONObject jsonObject = new JSONObject(body);
			
			if(step == 0){
				int resCode = jsonObject.getInt("Code");
				
				if(resCode == 1){
					// The new password is read again from the field at reply time, trimmed as in
					// submitChange, and replaces the stored login password that later requests
					// send.
					AppPrefs.getInstance().setString("LoginPwd", newPwdInput.getText().toString().trim());
					
					int loginMode = AppPrefs.getInstance().getInt("LoginMode");
					
					// Modes 1, 2 and 3 each keep their own remembered password, updated only when
					// that mode's remember flag is set; any other mode updates nothing more.
					switch (loginMode) {
						case 1:
							boolean isRemPwdImei = AppPrefs.getInstance().getBoolean("IMEIRemPwd");
							
							if(isRemPwdImei){
								AppPrefs.getInstance().setString("LoginIMEIPwd", newPwdInput.getText().toString().trim());
							}
							
							break;
						case 2:
							boolean isRemPwdUser = AppPrefs.getInstance().getBoolean("UserRemPwd");
							
							if(isRemPwdUser){
								AppPrefs.getInstance().setString("LoginUserPwd", newPwdInput.getText().toString().trim());
							}
							
							break;
						case 3:
							boolean isRemPwdCarplate = AppPrefs.getInstance().getBoolean("CarPlateRemPwd");
							
							if(isRemPwdCarplate){
								AppPrefs.getInstance().setString("LoginCarPlatePwd", newPwdInput.getText().toString().trim());
							}
							
							break;

						default:
							break;
					}
					
					ToastUtil.makeText(R.string.changepwd_on_success).show();
					
					if(AppPrefs.getInstance().getBoolean("IsNoti")){
						startService(new Intent(this, MService.class));
					}
					
					// The screen closes only on success; on an error Code the form stays open for
					// another try.
					finishWithAnimation(R.anim.my_scale_action, R.anim.my_alpha_action);
				}else{
					ToastUtil.makeText(R.string.changepwd_on_error).show();
					
					if(AppPrefs.getInstance().getBoolean("IsNoti")){
						startService(new Intent(this, MService.class));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if(AppPrefs.getInstance().getBoolean("IsNoti")){
				startService(new Intent(this, MService.class));
			}
		}
	}
	
	private void applyTheme(){
		findViewById(R.id.common_menu).setBackgroundResource(App.getInstance().getSkin().getMenuBackground());
		findViewById(R.id.common_content).setBackgroundResource(App.getInstance().getSkin().getContentBackground());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back uses the same close animation as the back icon and consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			finishWithAnimation(R.anim.my_scale_action, R.anim.my_alpha_action);
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
