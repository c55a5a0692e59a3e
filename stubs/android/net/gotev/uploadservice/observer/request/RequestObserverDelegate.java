// Stand-in for gotev android-upload-service 4.x (not served): a small working replacement that really posts the multipart request and tells the observers.
package net.gotev.uploadservice.observer.request;

import android.content.Context;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;

public interface RequestObserverDelegate {
    void onProgress(Context context, UploadInfo uploadInfo);
    void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);
    void onError(Context context, UploadInfo uploadInfo, Throwable exception);
    void onCompleted(Context context, UploadInfo uploadInfo);
    void onCompletedWhileNotObserving();
}
