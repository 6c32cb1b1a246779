/*
 * Wraps the output stream of a multipart upload, so each write also reports the running byte total
 * to the listener on the writing thread.
 */
package unnamed;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that tells its listener how many bytes it has written so far.
 */
public final class ProgressMultipartEntity extends MultipartEntity {
    public final UploadProgressListener listener;

    public ProgressMultipartEntity(UploadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            // written starts at 0 on each writeTo call, so a body written twice is counted again
            // from the start.
            long written = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The block goes to the stream whole; FilterOutputStream's inherited version would
                // write it one byte at a time.
                out.write(b, off, len);
                written += len;
                listener.progress(written);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                written++;
                listener.progress(written);
            }
        });
    }
}
