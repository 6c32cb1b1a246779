/*
 * Callback for an upload's progress, given the bytes written so far.
 */
package unnamed;

public interface UploadProgressListener {
    void progress(long bytesWritten);
}
