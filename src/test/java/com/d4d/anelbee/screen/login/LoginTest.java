/*
 * Covers the login flow against the fake server that AppHost provides. A correct login finishes
 * the login screen and starts the splash, a refused login leaves a dialog giving its reason, and a
 * stored user skips the form at the next launch. The offline/online test restarts the app by
 * clearing DataManager's data and switching the shadow network. It then compares the server's
 * request log before and after each start. Results arrive after the server answers, so the tests
 * poll with AppHost.waitFor instead of reading them at once.
 */
package com.d4d.anelbee.screen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controls.MyEditText;
import com.d4d.anelbee.screen.config.ApiaryConfigScreen;
import com.d4d.anelbee.screen.splash.SplashScreen;
import com.d4d.anelbee.testing.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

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
        // The screen finishes only after a successful answer, so the started intent is read after
        // this wait.
        AppHost.waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        // A successful login leaves the user stored in DataManager.
        assertNotNull(DataManager.getInstance().getUser(login));
    }

    @Test
    public void signInReachesTheApiaries() {
        Intent next = AppHost.signIn("maria", "honey123");
        assertEquals("com.d4d.anelbee.screen.config.ApiaryConfigScreen", next.getComponent().getClassName());
        // The signed-in user owns two apiaries on the fake server, and signIn must already have
        // loaded them.
        assertEquals(2, DataManager.getInstance().getApiaries(host.app).size());
    }

    @Test
    public void refusedLoginsShowTheirMessage() {
        assertEquals("Wrong username or password.", refusal("maria", "honey999"));
        assertEquals("User not found.", refusal("petros", "honey123"));
        // Counting requests before the blank-password attempt shows that this attempt is refused
        // before any call is made.
        int sent = host.server.requests().size();
        // A password made only of spaces counts as missing.
        assertEquals("Enter username and password.", refusal("maria", "   "));
        assertEquals(sent, host.server.requests().size());
        // None of the refused attempts may leave a user stored.
        assertEquals(null, DataManager.getInstance().getUser(host.app));
    }

    @Test
    public void storedUserStartsOnStoredDataOfflineAndSyncsOnline() {
        AppHost.signIn("maria", "honey123");
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // Keeps the current network so the online half of the test can restore it.
        NetworkInfo network = cm.getActiveNetworkInfo();

        // With no active network, the start must rely only on what was stored at sign-in.
        shadowOf(cm).setActiveNetworkInfo(null);
        DataManager.resetData(); // the app starts again
        int sent = host.server.requests().size();
        ApiaryConfigScreen offline = Robolectric.buildActivity(ApiaryConfigScreen.class, startFromLauncher()).setup().get();
        // Nothing is sent while offline, yet the list still shows both stored apiaries.
        assertEquals(sent, host.server.requests().size());
        ListView list = offline.findViewById(R.id.apiary_config_screen_listview);
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        DataManager.resetData();
        Intent next = startFromLauncher();
        assertEquals(ApiaryConfigScreen.class.getName(), next.getComponent().getClassName());
        // Only the requests made after the offline start are checked, so the calls from the first
        // sign-in do not count.
        List<String> requests = host.server.requests().subList(sent, host.server.requests().size());
        // Passing the list as the message prints the whole request log if the check fails.
        assertTrue(requests.toString(), requests.contains("POST /user_logs"));
        assertTrue(requests.contains("GET /users/1/apiaries"));
        assertTrue(requests.contains("GET /apiaries/2/beehives"));
        assertTrue(requests.contains("GET /users/1/tags"));
        // The online start also reloads the user's three tags from the server.
        assertEquals(3, DataManager.getInstance().getTags(host.app).size());
    }

    /** Opens the launcher with a stored user and returns what the splash opens. */
    private static Intent startFromLauncher() {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        // With a stored user, the login screen finishes during its own setup and hands over to the
        // splash.
        assertTrue(login.isFinishing());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // The splash picks the next screen when its loading ends, so the test waits until it
        // finishes before reading the started intent.
        AppHost.waitFor(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Tries to log in and returns the message of the dialog it leaves. */
    private static String refusal(String user, String password) {
        // refusal runs several times in one test, and a dialog from an earlier call stays the
        // latest one. Remembering it lets the wait below tell a new dialog apart from the old one.
        Dialog before = ShadowDialog.getLatestDialog();
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((MyEditText) login.findViewById(R.id.login_screen_usr_edt)).setText(user);
        ((MyEditText) login.findViewById(R.id.login_screen_pass_edt)).setText(password);
        login.findViewById(R.id.login_screen_login_btn).performClick();
        // Waits until the new dialog also has a message view that can be read.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        // A refused login keeps the login screen open.
        assertTrue(!login.isFinishing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
