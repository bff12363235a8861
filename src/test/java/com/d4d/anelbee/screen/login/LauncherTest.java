/*
 * Checks that the package declares exactly one launcher activity, the login screen, and that
 * opening it shows the username field, the password field and a button labelled "Log in". The
 * query goes through the package manager that Robolectric builds from the app manifest, so it
 * tests the manifest entry as well as the screen.
 */
package com.d4d.anelbee.screen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheLoginForm() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.d4d.anelbee");
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Exactly one activity in the package answers both MAIN and LAUNCHER.
        assertEquals(1, launchers.size());
        assertEquals(LoginScreen.class.getName(), launchers.get(0).activityInfo.name);

        Activity login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        // isShown is true only when the view and all of its ancestors are visible.
        assertTrue(login.findViewById(R.id.login_screen_usr_edt).isShown());
        assertTrue(login.findViewById(R.id.login_screen_pass_edt).isShown());
        View button = login.findViewById(R.id.login_screen_login_btn);
        assertTrue(button.isShown());
        assertEquals("Log in", ((MyButton) button).getText().toString());
    }
}
