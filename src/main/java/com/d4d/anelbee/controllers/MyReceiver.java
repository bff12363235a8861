package com.d4d.anelbee.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Headset plug receiver: registered for ACTION_HEADSET_PLUG, it hands the "state" extra
 * (1 plugged, 0 unplugged) to the subclass.
 */
public abstract class MyReceiver extends BroadcastReceiver {

    protected abstract void headsetIsPlugged();

    protected abstract void headsetIsUnplugged();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
            return;
        if (intent.getIntExtra("state", -1) == 1)
            headsetIsPlugged();
        else if (intent.getIntExtra("state", -1) == 0)
            headsetIsUnplugged();
    }
}
