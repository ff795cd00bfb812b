/*
 * Builds a browser-compatible UTF-8 multipart body and, while writing it, wraps the target stream
 * so that each chunk passing through reports the running byte total to the listener. The counter
 * lives in the wrapper, so every writeTo call counts again from zero. Writing 8192 bytes and then
 * 100 bytes reports 8192 and then 8292.
 */
package com.android.volley.Model;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A multipart/form-data body that tells its listener how many bytes have been written so far.
 */
@SuppressWarnings("deprecation")
public class CustomMultiPartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener listener;

    public CustomMultiPartEntity(ProgressListener listener) {
        super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outStream) throws IOException {
        super.writeTo(new FilterOutputStream(outStream) {
            private long transferred = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // This writes straight to the wrapped stream rather than calling super, because
                // FilterOutputStream's array write loops over write(int), which would come back
                // here once per byte.
                out.write(b, off, len);
                transferred += len;
                // A null listener only skips reporting, and each total is reported after the
                // wrapped stream has accepted the bytes.
                if (listener != null) {
                    listener.transferred(transferred);
                }
            }

            @Override
            public void write(int b) throws IOException {
                // This routes through the array overload so that single bytes are counted and
                // reported as well.
                write(new byte[]{(byte) b}, 0, 1);
            }
        });
    }
}
