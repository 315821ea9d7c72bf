package app.media;

import x7.b0_2;

interface SeekableTimeline extends b0_2 {
    long getStartPosition();

    long getTimeUs(long position);

    class UnseekableSeekMap extends b0_2.b_2 implements SeekableTimeline {
        /**
         * Long.MIN_VALUE + 1 is passed here, the same sentinel SegmentedSeekMap checks for.
         */
        public UnseekableSeekMap() {
            super(-9223372036854775807L);
        }

        @Override
        public long getStartPosition() {
            return -1L;
        }

        @Override
        public long getTimeUs(long positionUs) {
            // Every position maps to time 0.
            return 0L;
        }
    }
}
