/*
 * Base activity that starts a throttled update check on every resume and turns expired-session API
 * errors into a return to login, after clearing the stored session.
 */
package com.miratia.autowok.remote;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * All user-facing Activities extend this so an update check runs
 * whenever an Activity resumes.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // AppUpdateManager throttles this automatic call, so frequent resumes do not refetch.
        AppUpdateManager.check(this);
    }

    /**
     * Returns true when an expired session was handled by returning to login.
     */
    protected boolean handleApiError(Throwable error) {
        if (!ApiClient.isSessionExpired(error)) return false;
        ApiClient.SessionStore.clear(this);
        Intent i = new Intent(this, LoginActivity.class);
        // Clearing the task drops the back stack, so back cannot return to screens of the expired
        // session.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
        return true;
    }
}
