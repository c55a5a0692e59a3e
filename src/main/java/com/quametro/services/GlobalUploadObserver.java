/*
 * Sends upload events as local broadcasts with the action "upload_files", a "status" extra and the
 * UploadInfo. It also shows a toast when an upload fails and when one succeeds. Success itself
 * sends no broadcast, so receivers learn of the end from the "completed" status.
 */
package com.quametro.services;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.R;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

public class GlobalUploadObserver implements RequestObserverDelegate {

  @Override
  public void onCompletedWhileNotObserving() {
  }

  @Override
  public void onProgress(Context context, UploadInfo uploadInfo) {
    Intent intent = new Intent("upload_files");
    intent.putExtra("status", "progress");
    intent.putExtra("uploadInfo", uploadInfo);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  public void onError(Context context, UploadInfo uploadInfo, Throwable exception) {
    Intent intent = new Intent("upload_files");
    intent.putExtra("status", "error");
    intent.putExtra("uploadInfo", uploadInfo);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    final String texts[] = new String[] {
        context.getString(R.string.string_social),
        context.getString(R.string.string_failed_upload_to__)
    };

    // texts[1] is a format string, and the lowercased texts[0] fills its placeholder.
    Toast.makeText(context, String.format(texts[1], texts[0].toLowerCase()), Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onSuccess(Context context, UploadInfo uploadInfo,
      ServerResponse serverResponse) {
    final String texts[] = new String[] {
        context.getString(R.string.string_social),
        context.getString(R.string.string_succ_uploaded_to__)
    };

    Toast.makeText(context, String.format(texts[1], texts[0].toLowerCase()), Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onCompleted(
          Context context,
          UploadInfo uploadInfo
  ) {
    Intent intent = new Intent("upload_files");
    intent.putExtra("status", "completed");
    intent.putExtra("uploadInfo", uploadInfo);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
