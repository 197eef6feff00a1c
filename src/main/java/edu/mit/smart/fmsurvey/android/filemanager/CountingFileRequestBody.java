/*
 * Streams a file as an OkHttp request body in chunks of up to 2048 bytes, flushing each chunk and
 * then calling the listener with the running byte count, so callers can show upload progress.
 */
package edu.mit.smart.fmsurvey.android.filemanager;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A file request body that tells its listener how many bytes have been sent after each chunk.
 */
public class CountingFileRequestBody extends RequestBody {

    private static final int SEGMENT_SIZE = 2048;

    private final File mFile;
    private final String mContentType;
    private final ProgressListener mListener;

    public interface ProgressListener {
        void transferred(long bytesSoFar);
    }

    public CountingFileRequestBody(File file, String contentType, ProgressListener listener) {
        mFile = file;
        mContentType = contentType;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mContentType);
    }

    @Override
    public long contentLength() {
        // The length is taken from the file at call time, so the file must not change between this
        // call and writeTo.
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = Okio.source(mFile);
        try {
            long total = 0;
            long read;
            // Each read moves up to SEGMENT_SIZE bytes into the sink's buffer; with full reads a
            // 5000-byte file reports 2048, 4096 and then 5000.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                // Flushing per chunk pushes the bytes out before the count is reported, so
                // progress follows what was sent rather than what was buffered.
                sink.flush();
                mListener.transferred(total);
            }
        } finally {
            source.close();
        }
    }
}
