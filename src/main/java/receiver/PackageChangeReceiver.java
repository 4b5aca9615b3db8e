package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On an app's install or removal, marks the app-list caches stale, as a restore does, so that the
 * pickers and the blacklist rebuild them.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE).edit()
                .putLong("edgelauncher_applist_db_update_flag", 0)
                .putLong("edgelauncher_blacklist_applist_db_update_flag", 0)
                .apply();
    }
}
