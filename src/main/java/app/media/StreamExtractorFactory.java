package app.media;

import android.net.Uri;

import java.util.Map;

import x7.l_2;
import x7.q_2;
import x7.r_2;

public final class StreamExtractorFactory implements r_2 {
    public StreamExtractorFactory() {}

    @Override
    public final l_2[] a() {
        return StreamExtractor.c();
    }

    @Override
    public l_2[] b(Uri uri, Map responseHeaders) {
        // Hands this factory itself to q_2.a, together with the URI and the response headers.
        return q_2.a(this, uri, responseHeaders);
    }
}
