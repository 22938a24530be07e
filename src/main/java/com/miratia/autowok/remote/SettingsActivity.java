/*
 * Settings screen opened from the device list's menu: shows the app version, runs the manual update
 * check and offers logout through SessionActions.
 */
package com.miratia.autowok.remote;

import android.os.Bundle;
import android.widget.TextView;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((TextView) findViewById(R.id.settingsVersion)).setText("版本 " + BuildConfig.VERSION_NAME);
        findViewById(R.id.checkUpdateButton).setOnClickListener(v -> AppUpdateManager.check(this, true));
        findViewById(R.id.logoutButton).setOnClickListener(v -> SessionActions.confirmLogout(this));
    }
}
