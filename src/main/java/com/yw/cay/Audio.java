package com.yw.cay;

import android.os.Bundle;
import android.widget.TextView;

/** Audio: a titled screen with a back button; the first commit says nothing more about it. */
public class Audio extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_plain);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.screen_audio);
        findViewById(R.id.screen_back).setOnClickListener(v -> finish());
    }
}
