/*
 * Each run queries one download id off the main thread and posts the view update to the activity's
 * UI thread. Status starts as failed, so a download that no longer has a row counts as finished,
 * which cancels the timer and closes the dialog. While running, pending or paused, it shows the
 * percentage instead.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.database.Cursor;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Run every second by a Timer: reads the download's progress from DownloadManager into the dialog's
 * text and bar, and ends the timer and the dialog once the download has succeeded, failed or gone.
 */
public final class DownloadProgressTask extends TimerTask {
    public final DownloadHelper helper;
    public final long downloadId;
    public final DownloadManager manager;
    public final Timer timer;
    public final AlertDialog dialog;
    public final TextView message;
    public final ProgressBar loader;

    public DownloadProgressTask(DownloadHelper helper, long downloadId, DownloadManager manager, Timer timer,
                                AlertDialog dialog, TextView message, ProgressBar loader) {
        this.helper = helper;
        this.downloadId = downloadId;
        this.manager = manager;
        this.timer = timer;
        this.dialog = dialog;
        this.message = message;
        this.loader = loader;
    }

    @Override
    public void run() {
        // Kept as failed when the query finds no row, so a removed download ends the loop instead
        // of polling forever.
        int status = DownloadManager.STATUS_FAILED;
        long done = 0;
        long total = 0;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            // The cursor may be null or empty when the id is unknown.
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            }
        }
        // Pending, running and paused keep the timer going.
        final boolean finished = status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED;
        // Example: 3,000,000 of 12,000,000 bytes gives 25; a total of -1 or 0 while the size is
        // unknown gives 0 instead of dividing by zero. Multiplying first keeps integer division
        // from flooring to 0.
        final int percent = total > 0 ? (int) (done * 100 / total) : 0;
        if (finished) {
            // Cancelled on the timer thread so no later run follows this one.
            timer.cancel();
        }
        // Views may only be changed on the main thread, and Timer runs tasks on its own thread.
        helper.activity.runOnUiThread(() -> {
            if (finished) {
                dialog.dismiss();
            } else {
                loader.setProgress(percent);
                message.setText("Downloading update… " + percent + "%");
            }
        });
    }
}
