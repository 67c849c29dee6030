/*
 * The receiver is not registered here: the caller registers it for DownloadManager's broadcasts.
 * On completion it unregisters itself, asks DownloadManager for the finished file's URI and opens
 * it with the package installer.
 */
package unnamed;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Holds the activity that downloads the update, and the receiver that opens the downloaded package
 * for install when DownloadManager reports it complete.
 */
public final class DownloadHelper {
    public final Activity activity;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other broadcast is ignored and the receiver stays registered.
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                return;
            }
            // Unregistered on the first completion, so one registration serves a single download.
            activity.unregisterReceiver(this);
            // -1 when the broadcast carries no download id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // Null when the download did not succeed, in which case no installer opens.
            Uri apk = manager.getUriForDownloadedFile(downloadId);
            if (apk != null) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(apk, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI; NEW_TASK lets the intent
                // start from a receiver callback.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(install);
            }
        }
    };

    public DownloadHelper(Activity activity) {
        this.activity = activity;
    }
}
