package com.miratia.autowok.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class LoginActivityTest extends AppHarness {

    @Test
    public void startShowsTheFormWithoutSessionAndTheDevicesWithOne() throws Exception {
        LoginActivity form = start(LoginActivity.class, new Intent());
        assertNotNull(form.findViewById(R.id.loginButton));
        ApiClient.SessionStore.saveTokens(app(), "", "refresh");
        LoginActivity skipped = start(LoginActivity.class, new Intent());
        assertTrue(skipped.isFinishing());
        assertEquals(DeviceListActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NotificationService.ACTION_RECONNECT, shadowOf(app()).getNextStartedService().getAction());
    }
}
