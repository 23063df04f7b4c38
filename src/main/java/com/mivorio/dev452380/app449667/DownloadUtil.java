/*
 * Offers one static call that opens an HTTP connection, checks the status and content type, then
 * streams the body into a file in buffer-sized chunks. The ProgressListener is called as
 * setTotalBytes, then getBufferSize, then onProgress after each chunk; it sizes the buffer, sees
 * the running byte count and can cancel. The connection is always disconnected. The target file is
 * deleted unless the whole body was written and the final progress call did not cancel.
 */
package com.mivorio.dev452380.app449667;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP(S).
 */
final class DownloadUtil {

    interface ProgressListener {
        // Called once the size is known (0 when the server does not say), before getBufferSize.
        void setTotalBytes(long value);

        // Bytes read and written at a time; progress is reported after each such chunk.
        int getBufferSize();

        // Returns true to cancel the download.
        boolean onProgress(long bytesRead);
    }

    private DownloadUtil() {
    }

    /**
     * Fails with an IOException for an HTTP error status or a content type in unacceptableMime.
     * A cancelled or failed download leaves no file behind.
     */
    static void download(String fromUri, File toFile, String acceptedMime, Collection<String> unacceptableMime,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptedMime != null) {
                connection.setRequestProperty("Accept", acceptedMime);
            }
            int status = connection.getResponseCode();
            // Any status outside 200..299 throws before the output file is opened, so no file is
            // created and none is deleted.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMime != null) {
                // Parameters are dropped before the comparison, so "text/html; charset=utf-8" is
                // compared as "text/html", ignoring case.
                type = type.split(";")[0].trim();
                for (String mime : unacceptableMime) {
                    if (type.equalsIgnoreCase(mime)) {
                        throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                    }
                }
            }
            // getContentLength() returns -1 when the length is unknown; clamping turns that into
            // 0.
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(toFile);
                long total = 0;
                int filled = 0;
                int n;
                // Each read fills the buffer from where the last one stopped and is capped at the
                // space left. With a 4096-byte buffer and reads of up to 1000 bytes, four reads
                // reach 4000, the fifth is capped at 96 bytes, and the buffer is written and
                // onProgress(4096) called.
                while ((n = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += n;
                    total += n;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        filled = 0;
                        if (listener.onProgress(total)) {
                            // Returning here leaves complete false, so the finally block deletes
                            // the partly written file.
                            return;
                        }
                    }
                }
                // Writes the last partial buffer (possibly zero bytes) and reports the final
                // total; a cancel returned by this last call still counts as incomplete.
                out.write(buffer, 0, filled);
                complete = !listener.onProgress(total);
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
                // This runs after both streams are closed, so the delete also follows an
                // IOException thrown while reading or writing.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
