/*
 * Builds cumulative byte-position and millisecond-time tables from an MLLT ID3 frame and answers
 * lookups by linear interpolation between neighbouring entries. getTimeUs searches the positions
 * and getSeekPoints searches the times. Times are held in milliseconds and converted to
 * microseconds only in the SeekMap methods.
 */
package app.media;

import android.util.Pair;

import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.metadata.id3.MlltFrame;

import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;

final class SegmentedSeekMap implements SeekableTimeline {
    private final long[] positions;
    private final long[] timesUs;
    private final long durationUs;

    private SegmentedSeekMap(long[] positions, long[] timesUs, long durationUs) {
        this.positions = positions;
        this.timesUs = timesUs;
        // An unset duration is replaced by the last table time; for example, times [0, 26, 53] ms
        // give 53,000 µs.
        this.durationUs = durationUs == -9223372036854775807L ? Util.msToUs(timesUs[timesUs.length - 1]) : durationUs;
    }

    public static SegmentedSeekMap create(long position, MlltFrame chunkIndex, long durationUs) {
        int chunkCount = chunkIndex.bytesDeviations.length;
        int segmentCount = chunkCount + 1;
        long[] positions = new long[segmentCount];
        long[] timesUs = new long[segmentCount];
        long position_ = position;
        long timeUs = 0L;
        positions[0] = position_;
        timesUs[0] = 0L;

        for(int i = 1; i <= chunkCount; ++i) {
            // Each step adds the reference plus its deviation. For example, position 1000, 400
            // bytes with deviations [10, -5], and 26 ms with deviations [0, 1] give positions
            // [1000, 1410, 1805] and times [0, 26, 53].
            position_ += (long)(chunkIndex.bytesBetweenReference + chunkIndex.bytesDeviations[i - 1]);
            timeUs += (long)(chunkIndex.millisecondsBetweenReference + chunkIndex.millisecondsDeviations[i - 1]);
            positions[i] = position_;
            timesUs[i] = timeUs;
        }

        return new SegmentedSeekMap(positions, timesUs, durationUs);
    }

    private static Pair interpolate(long x, long[] xArray, long[] yArray) {
        int xIndex = Util.binarySearchFloor(xArray, x, true, true);
        long xPrevious = xArray[xIndex];
        long yPrevious = yArray[xIndex];
        int nextIndex = xIndex + 1;
        // At or past the last entry, the last point itself is returned rather than the requested
        // x.
        if (nextIndex == xArray.length) {
            return Pair.create(xPrevious, yPrevious);
        } else {
            long xNext = xArray[nextIndex];
            long yNext = yArray[nextIndex];
            // Equal neighbours give a proportion of zero instead of dividing by zero. For example,
            // x 1200 lies between 1000 and 1410, giving a proportion of 200/410, so y is 0 +
            // (long)(0.488 * 26) = 12.
            double interpolationProportion = xNext == xPrevious ? 0.0 : ((double)x - (double)xPrevious) / (double)(xNext - xPrevious);
            long y = yPrevious + (long)(interpolationProportion * (double)(yNext - yPrevious));
            return Pair.create(x, y);
        }
    }

    @Override
    public long getStartPosition() {
        return -1L;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public long getTimeUs(long position) {
        Pair result = interpolate(position, this.positions, this.timesUs);
        return Util.msToUs((Long)result.second);
    }

    @Override
    public SeekMap.SeekPoints getSeekPoints(long timeUs) {
        // Times are clamped into the map's range before the lookup, so exactly one seek point is
        // returned.
        long clampedTimeUs = Util.constrainValue(timeUs, 0L, this.durationUs);
        Pair result = interpolate(Util.usToMs(clampedTimeUs), this.timesUs, this.positions);
        return new SeekMap.SeekPoints(new SeekPoint(Util.msToUs((Long)result.first), (Long)result.second));
    }

    @Override
    public long getDurationUs() {
        return this.durationUs;
    }
}
