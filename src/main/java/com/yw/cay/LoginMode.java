/*
 * Login-mode chooser: each of its three buttons opens Login with the int extra "loginMode" set to
 * 1, 2 or 3. onCreate wires the buttons, then applies the current App skin, then picks the logo by
 * locale language.
 */
package com.yw.cay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.yw.utils.App;

public class LoginMode extends BaseActivity implements View.OnClickListener {
	
	private LoginMode activity;
	ImageView logoView;

	@Override
	public void onClick(View v) {
		// Each button maps to a fixed mode value: device is 1, user is 2 and external is 3. This
		// screen stays open underneath Login.
		switch (v.getId()) {
		case R.id.mode_device:
			Intent intentDevice = new Intent(activity, Login.class);
			intentDevice.putExtra("loginMode", 1);
			startActivity(intentDevice);
			break;
		case R.id.mode_user:
			Intent intentUser = new Intent(activity, Login.class);
			intentUser.putExtra("loginMode", 2);
			startActivity(intentUser);
			break;
		case R.id.mode_external:
			Intent intentExternal = new Intent(activity, Login.class);
			intentExternal.putExtra("loginMode", 3);
			startActivity(intentExternal);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131296331);
		activity = this;

		findViewById(R.id.mode_device).setOnClickListener(this);
		findViewById(R.id.mode_user).setOnClickListener(this);
		findViewById(R.id.mode_external).setOnClickListener(this);
		applyTheme();
		// This runs after applyTheme, so the language-based image replaces the skin logo that
		// applyTheme set.
		logoView = (ImageView) findViewById(R.id.logo_view);
		if (getResources().getConfiguration().locale.getLanguage().contains("zh")) {
			logoView.setImageResource(2131099995);
		} else {
			logoView.setImageResource(2131099997);
		}
	}
	
	/**
	 * The device button gets the skin's filled button background. The user and external buttons
	 * share the outline background and outline text colour.
	 */
	private void applyTheme(){
		findViewById(R.id.mode_layout).setBackgroundResource(App.getInstance().getSkin().getLoginBackground());
		((ImageView)findViewById(R.id.logo_view)).setImageResource(App.getInstance().getSkin().getLogo());
		findViewById(R.id.mode_device).setBackgroundResource(App.getInstance().getSkin().getButtonBackground());
		findViewById(R.id.mode_user).setBackgroundResource(App.getInstance().getSkin().getOutlineButtonBackground());
		((Button)findViewById(R.id.mode_user)).setTextColor(getResources().getColor(App.getInstance().getSkin().getOutlineButtonTextColor()));
		findViewById(R.id.mode_external).setBackgroundResource(App.getInstance().getSkin().getOutlineButtonBackground());
		((Button)findViewById(R.id.mode_external)).setTextColor(getResources().getColor(App.getInstance().getSkin().getOutlineButtonTextColor()));
	}
}
