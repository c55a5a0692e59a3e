// Stand-in for gotev android-upload-service 4.x (not served): a small working replacement that really posts the multipart request and tells the observers.
package net.gotev.uploadservice.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries only the id, start time and byte counts, while the library's UploadInfo also reports its
 * retry count and file list.
 */
public class UploadInfo implements Parcelable {
    private final String uploadId;
    private final long startTime;
    private final long uploadedBytes;
    private final long totalBytes;

    public UploadInfo(String uploadId, long startTime, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.startTime = startTime;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public String getUploadId() { return uploadId; }
    public long getStartTime() { return startTime; }
    public long getUploadedBytes() { return uploadedBytes; }
    public long getTotalBytes() { return totalBytes; }
    public int getProgressPercent() { return totalBytes == 0 ? 0 : (int) (uploadedBytes * 100 / totalBytes); }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uploadId);
        dest.writeLong(startTime);
        dest.writeLong(uploadedBytes);
        dest.writeLong(totalBytes);
    }

    public static final Creator<UploadInfo> CREATOR = new Creator<UploadInfo>() {
        @Override public UploadInfo createFromParcel(Parcel in) {
            return new UploadInfo(in.readString(), in.readLong(), in.readLong(), in.readLong());
        }
        @Override public UploadInfo[] newArray(int size) { return new UploadInfo[size]; }
    };
}
