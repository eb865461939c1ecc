/*
 * Shows the web page whose address arrives in the "url" intent extra, inside a full-screen WebView
 * with JavaScript, DOM storage, zoom and geolocation turned on. Links are loaded in the same
 * WebView, the loading overlay is hidden once a page finishes, and the back key moves through the
 * WebView's history before it closes the activity.
 */
package com.yw.cay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yw.utils.App;

public class CommandWeb extends BaseActivity implements View.OnClickListener{

	private WebView webView;
	private CommandWeb activity;

	private void applyTheme() {

		findViewById(R.id.layout_title).setBackgroundResource(App.getInstance().getSkin().getTitleBackground());
		findViewById(R.id.layout_person).setBackgroundResource(App.getInstance().getSkin().getPersonBackground());
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			overridePendingTransition(R.anim.activity_from_right_in,R.anim.activity_from_right_out);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_commandweb);
		activity = this;

		findViewById(R.id.btn_back).setOnClickListener(this);
		
		webView = (WebView)findViewById(R.id.web);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAllowFileAccess(true);
		// Geolocation data is kept in the app's private "database" directory.
		final String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(dir);
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every page finish, including pages reached through links; once
				// hidden, the overlay stays hidden.
				findViewById(R.id.layout_loading).setVisibility(View.GONE);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link in this WebView and returns true so that no outside app takes
				// over the navigation.
				view.loadUrl(url);
				return true;
			}
		});
		
		applyTheme();
		
		// The page load starts only after the client is set, so the first page also gets the
		// onPageFinished handling.
		webView.loadUrl(this.getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Goes back one page while there is history; only on the first page does back close
			// the activity.
			if (webView.canGoBack())
				webView.goBack();
			else {
				finishWithAnimation(R.anim.activity_from_right_in,R.anim.activity_from_right_out);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
