/*
 * Intercepts each response and, when the request's tag is a ProgressListener and the response has
 * a body, swaps in a body that counts bytes as they are read. The running total and the wrapped
 * body's declared length are reported on each read, so progress follows the reader's pace, not the
 * arrival of data. Responses with another tag, or with no body, pass through unchanged.
 */
package fi.selbenix.common.urldownload;

import java.io.IOException;

import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.MediaType;
import fi.selbenix.okhttp3.Response;
import fi.selbenix.okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Network interceptor: wraps the body of responses to URLDownload requests so that reading it
 * reports the bytes read so far (of this response) to the download.
 */
public class ProgressInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Object tag = chain.request().tag();
        ResponseBody body = response.body();
        if (!(tag instanceof ProgressListener) || body == null) {
            return response;
        }
        return response.newBuilder().body(new ProgressResponseBody(body, (ProgressListener) tag)).build();
    }

    private static final class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mBody;
        private final ProgressListener mListener;
        /**
         * Created on the first source() call and then reused, so repeated calls share one running
         * count instead of restarting at zero.
         */
        private BufferedSource mSource;

        ProgressResponseBody(ResponseBody body, ProgressListener listener) {
            mBody = body;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (mSource == null) {
                mSource = Okio.buffer(new ForwardingSource(mBody.source()) {
                    private long mRead = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long n = super.read(sink, byteCount);
                        // A return of -1 marks the end of the stream and is not added. For
                        // example, reads of 8192 and then 4000 bytes report 8192 and then 12192.
                        // The expected length is -1 when the body declares none.
                        if (n != -1) {
                            mRead += n;
                            mListener.onProgressUpdate(mRead, mBody.contentLength());
                        }
                        return n;
                    }
                });
            }
            return mSource;
        }

        @Override
        public void close() {
            mBody.close();
        }
    }
}
