/*
 * Wraps an OkHttp response body so that every read from its source reports progress to a listener.
 * Content type and length come from the wrapped body. The source is wrapped once and cached, so
 * every read passes through the same byte counter. rangeStartByte is where a ranged request
 * started, and it is added to the length to form the total.
 */
package com.alsanix.android.server;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * A response body that reports how much of it has been read. A resumed download counts the
 * bytes it already had, so the total is the whole file's size.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        /**
         * currentBytes counts only bytes read in this response. totalBytes includes the range
         * start, and done is true on the read that hits the end.
         */
        void update(long currentBytes, long totalBytes, long rangeStartByte, boolean done);
    }

    private final ResponseBody mResponseBody;
    private final ProgressListener mProgressListener;
    private final long mRangeStartByte;
    private BufferedSource mBufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener, long rangeStartByte) {
        mResponseBody = responseBody;
        mProgressListener = progressListener;
        mRangeStartByte = rangeStartByte;
    }

    @Override
    public MediaType contentType() {
        return mResponseBody.contentType();
    }

    @Override
    public long contentLength() {
        return mResponseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Cached so that repeated calls share one buffer and one counter. A second wrapper would
        // restart the count at zero.
        if (mBufferedSource == null) {
            mBufferedSource = Okio.buffer(new ForwardingSource(mResponseBody.source()) {
                private long mBytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // The -1 returned at end of stream is not added to the count.
                    mBytesRead += read != -1 ? read : 0;
                    // For example, a download resumed at byte 400 with a 600-byte body, after 100
                    // bytes read, reports 100 of a 1000 total, with 400 as the range start.
                    mProgressListener.update(mBytesRead, contentLength() + mRangeStartByte, mRangeStartByte, read == -1);
                    return read;
                }
            });
        }
        return mBufferedSource;
    }
}
