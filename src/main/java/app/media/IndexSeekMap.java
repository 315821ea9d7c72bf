/*
 * Records byte positions against playback times as a stream is read, starting from time zero at
 * the first position, and answers seeks from that table. Points closer than 100 ms to the last
 * kept one are dropped, which also keeps times ascending for the binary searches. A position
 * lookup returns the time of the nearest earlier entry. A seek returns the entry at or before the
 * time, plus the next entry when the time falls between two.
 */
package app.media;

import com.google.android.exoplayer2.util.LongArray;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;

final class IndexSeekMap implements SeekableTimeline {
    private final long startPosition;
    private final LongArray timesUs;
    private final LongArray positions;
    private long durationUs;

    public IndexSeekMap(long durationUs, long first, long startPosition) {
        this.durationUs = durationUs;
        this.startPosition = startPosition;
        this.timesUs = new LongArray();
        this.positions = new LongArray();
        this.timesUs.add(0L);
        this.positions.add(first);
    }

    public boolean isNearLastSeek(long timeUs) {
        // Also true for any time earlier than the last point, so out-of-order points are skipped;
        // with the last point at 2,000,000 µs, 2,050,000 is skipped and 2,100,000 is kept.
        return timeUs - this.timesUs.get(this.timesUs.size() - 1) < 100000L;
    }

    public void addPoint(long timeUs, long position) {
        if (isNearLastSeek(timeUs)) {
            // Skip
        } else {
            this.timesUs.add(timeUs);
            this.positions.add(position);
        }
    }

    @Override
    public long getStartPosition() {
        return this.startPosition;
    }

    void setDurationUs(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public long getTimeUs(long position) {
        // Positions before the first entry fall back to index 0 because stayInBounds is set.
        int index = Util.binarySearchFloor(this.positions, position, true, true);
        return this.timesUs.get(index);
    }

    @Override
    public SeekMap.SeekPoints getSeekPoints(long timeUs) {
        int tableIndex = Util.binarySearchFloor(this.timesUs, timeUs, true, true);
        SeekPoint seekPoint = new SeekPoint(this.timesUs.get(tableIndex), this.positions.get(tableIndex));
        if (seekPoint.timeUs == timeUs || tableIndex == this.timesUs.size() - 1) {
            return new SeekMap.SeekPoints(seekPoint);
        } else {
            int nextTableIndex = tableIndex + 1;
            SeekPoint nextSeekPoint = new SeekPoint(this.timesUs.get(nextTableIndex), this.positions.get(nextTableIndex));
            return new SeekMap.SeekPoints(seekPoint, nextSeekPoint);
        }
    }

    @Override
    public long getDurationUs() {
        return this.durationUs;
    }
}
