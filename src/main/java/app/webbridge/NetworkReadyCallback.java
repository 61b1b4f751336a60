package app.webbridge;

import android.net.ConnectivityManager;
import android.net.Network;

import com.obribex.app.MainActivity;

/** Reloads the terminal shortly after a network becomes available. */
public final class NetworkReadyCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkReadyCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        // Wait briefly after the network comes up before reloading.
        activity.mainHandler.postDelayed(new MainActionTask(activity, 3), 800);
    }
}
