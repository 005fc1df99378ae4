/*
 * Gives the application's active network the internet and validated capabilities before the usual
 * start-up runs.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.appyet.context.ApplicationContext;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The app on a validated network, which ExoPlayer's DownloadManager requires before it downloads.
 */
public class NetworkApp extends ApplicationContext {
    @Override
    public void onCreate() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // This happens before super.onCreate, so start-up code in ApplicationContext that checks
        // connectivity already sees the validated network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        super.onCreate();
    }
}
