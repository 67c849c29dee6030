/*
 * Starts the update download when both installing from unknown sources and storage access are
 * allowed, and otherwise sends the user to grant whatever is missing. With both in place it
 * enqueues the main activity's update link in the system DownloadManager, registers the helper's
 * completion receiver, shows an uncancellable progress dialog, polls progress every second on a
 * Timer and closes the prompt. Without them it opens the relevant settings screen or runtime
 * permission request and leaves the prompt open, so another click retries.
 */
package com.syrerix.mytv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;

import unnamed.DownloadHelper;
import unnamed.DownloadProgressTask;

public final class UpdateDownloadClickListener implements View.OnClickListener
{
    public final MainActivity.MainExitHandler mainExit;
    public final AlertDialog dialog;
    
    public UpdateDownloadClickListener( MainActivity.MainExitHandler mainExitHandler, AlertDialog dlg )
    {
        this.mainExit = mainExitHandler;
        this.dialog = dlg;
    }
    
    @Override
    public final void onClick( View v )
    {
        // Before Android 8.0 there is no per-app install permission, so that half counts as
        // granted.
        if(((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? this.mainExit.activity.getPackageManager().canRequestPackageInstalls() : true) &&
                this.mainExit.activity.hasStoragePermission()){
            DownloadHelper downloadHelper = new DownloadHelper( this.mainExit.activity );
            String url = this.mainExit.versionLink;
            Activity activity = downloadHelper.activity;
            // A null or empty link skips the download but still closes the prompt below.
            if( url != null ) {
                try {
                    if( !url.isEmpty() ) {
                        Uri uri = Uri.parse( url );
                        // The receiver is registered before enqueueing, so it is listening before
                        // any completion broadcast for this download.
                        activity.registerReceiver( downloadHelper.receiver, new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE ) );
                        DownloadManager.Request request = new DownloadManager.Request( uri );
                        // The MIME type comes from the URL's extension; an unrecognised extension
                        // leaves it null.
                        String extension = MimeTypeMap.getFileExtensionFromUrl( uri.toString() );
                        request.setMimeType( extension != null
                                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension ) : null );
                        request.setTitle( "MyTV.apk" );
                        request.setDescription( "Downloading attachment.." );
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED );
                        // The file always lands as MyTV.apk in the public Downloads folder; this
                        // call throws IllegalStateException when external storage is unavailable,
                        // which the catch below reports.
                        request.setDestinationInExternalPublicDir( Environment.DIRECTORY_DOWNLOADS, "MyTV.apk" );
                        DownloadManager manager = (DownloadManager) activity.getSystemService( Context.DOWNLOAD_SERVICE );
                        // The returned id identifies this download to the polling task.
                        long downloadId = manager.enqueue( request );
                        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
                        // The dialog cannot be cancelled by the user; it is handed to the polling
                        // task along with the timer.
                        builder.setCancelable( false );
                        View progressLayout = activity.getLayoutInflater().inflate( R.layout.progress, null );
                        ProgressBar loader = progressLayout.findViewById( R.id.loader );
                        TextView message = progressLayout.findViewById( R.id.loading_msg );
                        builder.setView( progressLayout );
                        AlertDialog progressDialog = builder.create();
                        progressDialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.BLACK ) );
                        progressDialog.show();
                        // Polls the download state every second
                        Timer timer = new Timer();
                        // A delay of 0 polls at once, then every 1000 ms.
                        timer.schedule( new DownloadProgressTask( downloadHelper, downloadId, manager, timer, progressDialog, message, loader ), 0L, 1000L );
                    }
                }
                catch( IllegalStateException e ) {
                    // The receiver was registered before the failing call, so it is unregistered
                    // here to undo that.
                    activity.unregisterReceiver( downloadHelper.receiver );
                    Toast.makeText( activity, "Please insert an SD card to download file", Toast.LENGTH_SHORT ).show();
                }
            }
            // Runs whether the download started, was skipped or failed.
            this.dialog.dismiss();
        }
        else {
            // The two missing grants are handled independently, so one click can open both
            // screens.
            if( !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.mainExit.activity.getPackageManager().canRequestPackageInstalls() : true) ) {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    if( !this.mainExit.activity.getPackageManager().canRequestPackageInstalls() ) {
                        Intent intent = new Intent();
                        intent.setAction( Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES );
                        // The package URI opens this app's own entry in the unknown sources
                        // settings.
                        intent.setData( Uri.fromParts( "package", this.mainExit.activity.getPackageName(), null ) );
                        this.mainExit.activity.startActivity( intent );
                    }
                }
            }
            
            if( !this.mainExit.activity.hasStoragePermission() ) {
                // From Android 11 the app's own all-files access page is opened; if no activity
                // handles it, the general all-files access list is opened instead.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction( Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION );
                        intent.setData( Uri.fromParts( "package", this.mainExit.activity.getPackageName(), null ) );
                        this.mainExit.activity.startActivity( intent );
                    }
                    catch( Exception e ) {
                        Intent intent = new Intent();
                        intent.setAction( Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION );
                        this.mainExit.activity.startActivity( intent );
                    }
                }
                else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
                    // Request code 1 identifies the result that comes back to the activity's
                    // permission callback.
                    this.mainExit.activity.requestPermissions( permissions, 1 );
                }
            }
        }
    }
}
