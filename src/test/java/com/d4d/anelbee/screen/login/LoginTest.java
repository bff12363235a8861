package com.d4d.anelbee.screen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controls.MyEditText;
import com.d4d.anelbee.screen.splash.SplashScreen;
import com.d4d.anelbee.testing.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void loginOpensTheSplash() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((MyEditText) login.findViewById(R.id.login_screen_usr_edt)).setText("maria");
        ((MyEditText) login.findViewById(R.id.login_screen_pass_edt)).setText("honey123");
        login.findViewById(R.id.login_screen_login_btn).performClick();
        AppHost.waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertNotNull(DataManager.getInstance().getUser(login));
    }

    @Test
    public void signInReachesTheApiaries() {
        Intent next = AppHost.signIn("maria", "honey123");
        assertEquals("com.d4d.anelbee.screen.config.ApiaryConfigScreen", next.getComponent().getClassName());
        assertEquals(2, DataManager.getInstance().getApiaries(host.app).size());
    }
}
