/*
 * Streams the body of one HTTP GET into a file on whichever thread calls run(), and publishes
 * progress through volatile fields that another thread can poll. A poller reads statusCode for the
 * phase and compares downloadedSize with totalSize for progress; each object holds one url and one
 * target path.
 */
package com.pelvivio.launcher;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads url into dirPath + fileName on a thread of its own.
 * statusCode: 0 idle, 1 downloading, 2 downloaded; a failure is logged and never reports 2.
 */
class DXLoader implements Runnable {
    public volatile int statusCode = 0;
    public volatile long totalSize = 0;
    public volatile long downloadedSize = 0;

    private final String url;
    private final String fileName;
    private final String dirPath;

    DXLoader(String url, String fileName, String dirPath) {
        this.url = url;
        this.fileName = fileName;
        this.dirPath = dirPath;
    }

    @Override
    public void run() {
        MainActivity.LogT("[DXLoader]: GET %s", url);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            int code = response.getStatusLine().getStatusCode();
            if (code != 200) {
                MainActivity.LogE("[DXLoader]: HTTP %d", code);
                return;
            }

            HttpEntity entity = response.getEntity();
            // getContentLength is negative when the server sends no length, so totalSize can be
            // -1. It is set before statusCode, so a thread that reads 1 also sees the size.
            totalSize = entity.getContentLength();
            statusCode = 1;

            // The path is plain concatenation, so dirPath must end with a separator.
            try (InputStream in = entity.getContent();
                 OutputStream out = new FileOutputStream(dirPath + fileName)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloadedSize += read;
                }
            }

            // Reached only after both streams are closed, so 2 means the whole file is on disk.
            statusCode = 2;
            MainActivity.LogT("[DXLoader]: DONE %d bytes", downloadedSize);
        }
        catch (Exception e) {
            MainActivity.LogE("[DXLoader]: Error: %s", e.toString());
        }
        finally {
            // Runs on every exit, including the early return on a non-200 code, so the connection
            // is always released.
            client.getConnectionManager().shutdown();
        }
    }
}
