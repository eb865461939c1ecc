package com.yw.cay;

import android.os.Bundle;
import android.widget.TextView;

/** History track: a titled screen with a back button; the first commit says nothing more about it. */
public class HistoryTrack extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_plain);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.HistoryTrack);
        findViewById(R.id.screen_back).setOnClickListener(v -> finish());
    }
}
