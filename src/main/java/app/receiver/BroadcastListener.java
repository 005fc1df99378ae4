/*
 * Callback interface that receives each intent a RefreshReceiver gets.
 */
package app.receiver;

import android.content.Intent;

public interface BroadcastListener {
    void onBroadcastReceived(Intent intent);
}
