/*
 * Constant-bitrate seek map built from the first MPEG audio frame's bitrate and frame size,
 * adapted to SeekableTimeline.
 */
package app.media;

import com.google.android.exoplayer2.audio.MpegAudioUtil;

import com.google.android.exoplayer2.extractor.ConstantBitrateSeekMap;

final class UnknownDurationSeekMap extends ConstantBitrateSeekMap implements SeekableTimeline {
    public UnknownDurationSeekMap(long startByteOffset, long firstFrameMs, MpegAudioUtil.Header firstFrameInfo, boolean isLive) {
        super(startByteOffset, firstFrameMs, firstFrameInfo.bitrate, firstFrameInfo.frameSize, isLive);
    }

    @Override
    public long getStartPosition() {
        return -1L;
    }

    @Override
    public long getTimeUs(long position) {
        // Delegates to the superclass's constant-bitrate position-to-time calculation.
        return super.getTimeUsAtPosition(position);
    }
}
