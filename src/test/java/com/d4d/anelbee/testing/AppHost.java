package com.d4d.anelbee.testing;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Assets;
import com.d4d.anelbee.controllers.DataManager;
import com.d4d.anelbee.controllers.Grammar;
import com.d4d.anelbee.controllers.TtsManager;
import com.d4d.anelbee.controllers.backend.NetworkManager;
import com.d4d.anelbee.controls.MyEditText;
import com.d4d.anelbee.screen.login.LoginScreen;
import com.d4d.anelbee.screen.splash.SplashScreen;
import com.d4d.anelbee.stub.backend.BackendServer;
import com.d4d.anelbee.stub.host.AndroidHttps;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the app in a test: a fresh backend stand-in on api.beesync.example:3000,
 * Android's https error behaviour, a battery level, the microphone permission.
 */
public class AppHost extends ExternalResource {

    public BackendServer server;
    public Application app;

    @Override
    protected void before() throws Throwable {
        AndroidHttps.install();
        server = BackendServer.start(3000, Paths.get("stubs/backend/seed.json"),
                Paths.get("target/beesync.jks"), "changeit".toCharArray());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // A test is a fresh start of the app's process: its singletons begin empty.
        Assets.DATA_PATH = null;
        for (Class<?> c : new Class<?>[]{DataManager.class, NetworkManager.class, TtsManager.class, Grammar.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Logs in through LoginScreen and lets SplashScreen load the account; returns the intent
     * of the screen the splash opens (ApiaryConfigScreen).
     */
    public static Intent signIn(String user, String password) {
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((MyEditText) login.findViewById(R.id.login_screen_usr_edt)).setText(user);
        ((MyEditText) login.findViewById(R.id.login_screen_pass_edt)).setText(password);
        login.findViewById(R.id.login_screen_login_btn).performClick();
        waitFor(login::isFinishing);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
