/*
 * Listens for Bluetooth discovery and ACL connection broadcasts, but every action, known or not,
 * is received and ignored.
 */
package com.garvirio.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Each case only breaks, so handling an event means adding work inside its case.
        switch(intent.getAction()) {
            case "android.bluetooth.device.action.FOUND": {
                break;
            }
            case "android.bluetooth.adapter.action.DISCOVERY_FINISHED": {
                break;
            }
            case "android.bluetooth.device.action.ACL_CONNECTED": {
                break;
            }
            case "android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED": {
                break;
            }
            case "android.bluetooth.device.action.ACL_DISCONNECTED": {
                break;
            }
            default: {
                break;
            }
        }
    }
}
