// Stand-in for the gotev upload service 4.x (not served): the states an upload reports.
package net.gotev.uploadservice.data;

public enum UploadStatus {
    InProgress, Success, Error, Completed
}
