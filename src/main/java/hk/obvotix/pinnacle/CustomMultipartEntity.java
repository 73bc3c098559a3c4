/*
 * Wraps a multipart request body so that, while the HTTP client writes it out, each written chunk
 * adds to a running byte count that is passed to a listener. The caller compares that count with
 * the entity's content length to show upload progress.
 */
package hk.obvotix.pinnacle;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A multipart form body that reports how many bytes have been written so far. */
public class CustomMultipartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener listener;

    public CustomMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // Each call to writeTo builds a fresh counting stream, so a body that is written twice
        // reports from zero again.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // The count grows only after the underlying write returns, so a write that throws is
            // not counted.
            this.transferred += len;
            report();
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            report();
        }

        private void report() {
            // The listener may be null; bytes are then still counted, but nobody is told.
            if (this.listener != null) {
                this.listener.transferred(this.transferred);
            }
        }
    }
}
