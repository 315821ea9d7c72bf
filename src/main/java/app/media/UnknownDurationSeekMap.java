package app.media;

import u7.o1_2;

import x7.e_2;

final class UnknownDurationSeekMap extends e_2 implements SeekableTimeline {
    public UnknownDurationSeekMap(long startByteOffset, long firstFrameMs, o1_2.a_2 firstFrameInfo, boolean isLive) {
        super(startByteOffset, firstFrameMs, firstFrameInfo.f, firstFrameInfo.c, isLive);
    }

    @Override
    public long getStartPosition() {
        // Like SegmentedSeekMap and UnseekableSeekMap, this map reports -1.
        return -1L;
    }

    @Override
    public long getTimeUs(long position) {
        return super.b(position);
    }
}
