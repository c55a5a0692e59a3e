// Stand-in for gotev android-upload-service 4.x (not served): a small working replacement that really posts the multipart request and tells the observers.
package net.gotev.uploadservice.protocols.multipart;

import android.content.Context;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.exceptions.UploadError;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.GlobalRequestObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Sends parameters and files as multipart/form-data on a worker thread, reporting to the GlobalRequestObservers. */
public class MultipartUploadRequest {
    private static final String CRLF = "\r\n";

    private final String serverUrl;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<String[]> parameters = new ArrayList<>();
    private final List<String[]> files = new ArrayList<>(); // path, parameter name, file name
    private final String boundary = "-------UploadService" + System.nanoTime() + "-------";
    private String method = "POST";
    private String uploadId = UUID.randomUUID().toString();
    private boolean autoDeleteFiles;

    /**
     * The context is ignored here: the upload runs on a plain thread, not in the library's
     * background service with a notification.
     */
    public MultipartUploadRequest(Context context, String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest setMethod(String method) { this.method = method.toUpperCase(); return this; }

    public MultipartUploadRequest setUploadID(String uploadID) { uploadId = uploadID; return this; }

    public MultipartUploadRequest setAutoDeleteFilesAfterSuccessfulUpload(boolean autoDelete) { autoDeleteFiles = autoDelete; return this; }

    public MultipartUploadRequest addHeader(String name, String value) { headers.put(name, value); return this; }

    public MultipartUploadRequest addParameter(String name, String value) { parameters.add(new String[] {name, value}); return this; }

    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName, String fileName) throws FileNotFoundException {
        File file = new File(filePath);
        if (!file.isFile() || !file.canRead()) throw new FileNotFoundException(filePath);
        files.add(new String[] {filePath, parameterName, fileName});
        return this;
    }

    /** Starts the upload in the background and returns its id. */
    public String startUpload() {
        final String id = uploadId;
        new Thread(() -> upload(id), "UploadService-" + id).start();
        return id;
    }

    private void upload(final String id) {
        final long start = System.currentTimeMillis();
        long total = 0;
        List<byte[]> fileHeaders = new ArrayList<>();
        byte[] params = parameterBytes();
        total += params.length;
        for (String[] f : files) {
            // Every file part gets the fixed type application/octet-stream, while the library
            // picks a content type from the file name when none is given.
            byte[] head = ("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + f[1] + "\"; filename=\""
                    + f[2] + "\"" + CRLF + "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes(StandardCharsets.UTF_8);
            fileHeaders.add(head);
            total += head.length + new File(f[0]).length() + CRLF.length();
        }
        byte[] tail = ("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8);
        total += tail.length;
        final long totalBytes = total;
        long sent = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(totalBytes);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (Map.Entry<String, String> h : headers.entrySet()) connection.setRequestProperty(h.getKey(), h.getValue());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params);
                sent += params.length;
                byte[] buffer = new byte[16 * 1024];
                for (int i = 0; i < files.size(); i++) {
                    out.write(fileHeaders.get(i));
                    sent += fileHeaders.get(i).length;
                    try (InputStream in = new FileInputStream(files.get(i)[0])) {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            sent += n;
                            final UploadInfo progress = new UploadInfo(id, start, sent, totalBytes);
                            GlobalRequestObserver.dispatch((c, d) -> d.onProgress(c, progress));
                        }
                    }
                    out.write(CRLF.getBytes(StandardCharsets.UTF_8));
                    sent += CRLF.length();
                }
                out.write(tail);
                sent += tail.length;
            }
            int code = connection.getResponseCode();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            final ServerResponse response = new ServerResponse(code, readAll(body), connection.getHeaderFields());
            final UploadInfo info = new UploadInfo(id, start, sent, totalBytes);
            if (response.isSuccessful()) {
                if (autoDeleteFiles) for (String[] f : files) new File(f[0]).delete();
                GlobalRequestObserver.dispatch((c, d) -> d.onSuccess(c, info, response));
            } else {
                GlobalRequestObserver.dispatch((c, d) -> d.onError(c, info, new UploadError(response)));
            }
            GlobalRequestObserver.dispatch((c, d) -> d.onCompleted(c, info));
        } catch (final IOException e) {
            final UploadInfo info = new UploadInfo(id, start, sent, totalBytes);
            GlobalRequestObserver.dispatch((c, d) -> d.onError(c, info, e));
            GlobalRequestObserver.dispatch((c, d) -> d.onCompleted(c, info));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private byte[] parameterBytes() {
        StringBuilder sb = new StringBuilder();
        for (String[] p : parameters) {
            sb.append("--").append(boundary).append(CRLF)
              .append("Content-Disposition: form-data; name=\"").append(p[0]).append('"').append(CRLF)
              .append(CRLF).append(p[1]).append(CRLF);
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in == null) return bytes.toByteArray();
        try (InputStream s = in) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = s.read(buffer)) > 0) bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
