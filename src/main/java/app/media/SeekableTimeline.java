/*
 * SeekMap that also exposes a start byte position and maps byte positions back to times; the
 * nested class serves streams that cannot seek.
 */
package app.media;

import com.google.android.exoplayer2.extractor.SeekMap;

interface SeekableTimeline extends SeekMap {
    long getStartPosition();

    long getTimeUs(long position);

    class UnseekableSeekMap extends SeekMap.Unseekable implements SeekableTimeline {
        public UnseekableSeekMap() {
            // Passes the same sentinel that SegmentedSeekMap treats as an unknown duration.
            super(-9223372036854775807L);
        }

        @Override
        public long getStartPosition() {
            return -1L;
        }

        @Override
        public long getTimeUs(long positionUs) {
            return 0L;
        }
    }
}
