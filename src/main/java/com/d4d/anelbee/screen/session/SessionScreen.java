/*
 * Runs a session screen that starts SessionService with the launching intent's extras and holds a
 * partial wake lock while it is open. It leaves when the user presses stop or the service reports
 * it has ended. onResume registers serviceReceiver for local "SERVICE_INTENT" broadcasts. A
 * MSG_SERVICE_ENDED state clears is_service_running and calls onBackPressed, either at once or, if
 * the app is hidden, on the next resume through mShouldBack. onBackPressed is the main way out: it
 * stops the service if it is still marked running, unregisters the receiver and releases the wake
 * lock. onDestroy repeats the last two steps.
 */
package com.d4d.anelbee.screen.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyButton;
import com.d4d.anelbee.misc.MyLifecycleHandler;
import com.d4d.anelbee.misc.MyLogger;
import com.d4d.anelbee.screen.base.BaseActionBarActivity;
import com.d4d.anelbee.session.SessionListener;
import com.d4d.anelbee.session.SessionService;

public class SessionScreen extends BaseActionBarActivity implements View.OnClickListener, SessionListener
{
    /**
     * Starts true and is cleared only by the ended broadcast, so onBackPressed sends stopService
     * unless the service has already ended by itself.
     */
    private Boolean is_service_running = true;
    private MyButton m_btnStop;
    private PowerManager.WakeLock m_wakeLock;
    /**
     * Set only when the end arrives while the app is not visible; read in onResume.
     */
    private boolean mShouldBack = false;

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            // A missing key reads as 0, which does not match the ended state, so such a broadcast
            // is ignored.
            int serviceState = bundle.getInt("SERVICE_STATE_CODE");
            MyLogger.Instance().debug("SessionScreen -> onStateChanged -> " + serviceState);

            // State code 2: the session service has stopped
            if (serviceState == SessionService.MSG_SERVICE_ENDED)
            {
                is_service_running = false;
                // If the app is not visible, leaving is deferred to the next onResume through
                // mShouldBack.
                if (MyLifecycleHandler.isAppVisible())
                    onBackPressed();
                else
                    mShouldBack = true;
            }
        }
    };

    @Override
    protected int getLayoutId()
    {
        return R.layout.session_screen;
    }

    @Override
    protected String getScreenTitle()
    {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_btnStop = findViewById(R.id.session_screen_stop_button);
        m_btnStop.setOnClickListener(this);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock has no timeout. It is released in onBackPressed, or at the latest in onDestroy.
        m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "anel::MyWakelockTag");
        m_wakeLock.acquire();

        is_service_running = true;

        // Without both extras no service is started, but is_service_running is still true, so
        // leaving the screen still calls stopService.
        if (getIntent().hasExtra("apiary") && getIntent().hasExtra("params"))
            startSessionService(getIntent());
    }

    @Override
    public void onClick(View v)
    {
        onBackPressed();
    }

    private void startSessionService(Intent intent)
    {
        Intent sessionServiceIntent = new Intent(this, SessionService.class);
        // Every extra of the launching intent is copied, not only the two checked above.
        sessionServiceIntent.putExtras(intent);
        startService(sessionServiceIntent);
    }

    private void stopSessionService()
    {
        Intent sessionServiceIntent = new Intent(this, SessionService.class);
        stopService(sessionServiceIntent);
    }

    @Override
    public void onBackPressed()
    {
        if (is_service_running)
        {
            stopSessionService();
            m_btnStop.setEnabled(false);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        // Both onBackPressed and onDestroy release the lock, and releasing one that is not held
        // throws, hence the check.
        if (m_wakeLock.isHeld())
        {
            m_wakeLock.release();
        }

        super.onBackPressed();
    }

    @Override
    public void onStateChanged(int state)
    {
        // Listener callbacks here only log; the screen's state follows the broadcast receiver.
        MyLogger.Instance().debug("SessionScreen -> onStateChanged");
    }

    @Override
    public void onLogMessage(String message)
    {
        MyLogger.Instance().debug("SessionScreen -> onStateChanged -> " + message);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The receiver is registered once at a time: an earlier registration is dropped first. It
        // is unregistered in onBackPressed or onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new
                IntentFilter("SERVICE_INTENT"));

        // Completes an exit that was deferred while the app was hidden.
        if (mShouldBack)
            onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        if (m_wakeLock.isHeld())
        {
            m_wakeLock.release();
        }
        super.onDestroy();
    }
}
