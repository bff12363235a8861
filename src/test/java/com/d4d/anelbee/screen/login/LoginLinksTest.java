/*
 * Checks that the register text and the privacy-policy text on the login screen each start an
 * ACTION_VIEW intent for their web address. It also checks that neither tap sends anything to the
 * test server provided by the AppHost rule.
 */
package com.d4d.anelbee.screen.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.d4d.anelbee.R;
import com.d4d.anelbee.testing.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginLinksTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void registerAndPrivacyLinksOpenTheBrowser() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        login.findViewById(R.id.login_screen_register_tv).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the privacy
        // link's intent rather than this one.
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("https://app.beekeeping.example/", register.getDataString());

        login.findViewById(R.id.login_screen_privacy_policy).performClick();
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://app.beekeeping.example/#/privacy-policy/mobile", privacy.getDataString());
        // The request log is still empty, so both links open pages without calling the app's
        // server.
        assertEquals(0, host.server.requests().size());
    }
}
