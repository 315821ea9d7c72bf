package app.media;

import android.net.Uri;

import java.util.Map;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;

public final class StreamExtractorFactory implements ExtractorsFactory {
    public StreamExtractorFactory() {}

    @Override
    public final Extractor[] createExtractors() {
        return Mp3Extractor.FACTORY.createExtractors();
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map responseHeaders) {
        // Hands this factory itself to the default createExtractors, together with the URI and the response headers.
        return ExtractorsFactory.super.createExtractors(uri, responseHeaders);
    }
}
