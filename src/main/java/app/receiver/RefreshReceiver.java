/*
 * Forwards every broadcast it receives to one BroadcastListener.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each intent it receives on to its listener.
 */
public class RefreshReceiver extends BroadcastReceiver {
    private final BroadcastListener listener;

    public RefreshReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcastReceived(intent);
    }
}
