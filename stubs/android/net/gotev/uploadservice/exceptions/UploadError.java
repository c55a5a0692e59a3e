// Stand-in for gotev android-upload-service 4.x (not served): a small working replacement that really posts the multipart request and tells the observers.
package net.gotev.uploadservice.exceptions;

import net.gotev.uploadservice.network.ServerResponse;

/** The server answered with an error code. */
public class UploadError extends Throwable {
    private final ServerResponse serverResponse;

    public UploadError(ServerResponse serverResponse) {
        super("Upload error: HTTP " + serverResponse.getCode());
        this.serverResponse = serverResponse;
    }

    public ServerResponse getServerResponse() { return serverResponse; }
}
