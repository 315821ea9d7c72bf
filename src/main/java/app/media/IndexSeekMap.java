package app.media;

import n9.u_2;
import n9.w0_2;

import x7.b0_2;
import x7.c0_2;

final class IndexSeekMap implements SeekableTimeline {
    private final long startPosition;
    private final u_2 timesUs;
    private final u_2 positions;
    private long durationUs;

    /**
     * The table is seeded with time 0 at position first, so it is never empty.
     */
    public IndexSeekMap(long durationUs, long first, long startPosition) {
        this.durationUs = durationUs;
        this.startPosition = startPosition;
        this.timesUs = new u_2();
        this.positions = new u_2();
        this.timesUs.a(0L);
        this.positions.a(first);
    }

    public boolean isNearLastSeek(long timeUs) {
        // 100000 µs is 100 ms. If the last kept time is 2000000, then 2050000 is skipped and
        // 2100000 is kept. Earlier times give a negative difference and are skipped too, so stored
        // times only increase.
        return timeUs - this.timesUs.b(this.timesUs.c() - 1) < 100000L;
    }

    public void addPoint(long timeUs, long position) {
        if (isNearLastSeek(timeUs)) {
            // Skip
        } else {
            this.timesUs.a(timeUs);
            this.positions.a(position);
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
    public boolean e() {
        return true;
    }

    @Override
    public long getTimeUs(long position) {
        int index = w0_2.g(this.positions, position, true, true);
        return this.timesUs.b(index);
    }

    @Override
    public b0_2.a_2 i(long timeUs) {
        int tableIndex = w0_2.g(this.timesUs, timeUs, true, true);
        c0_2 seekPoint = new c0_2(this.timesUs.b(tableIndex), this.positions.b(tableIndex));
        // An exact hit or the last entry gives one point. Otherwise the next entry also exists and
        // forms a pair.
        if (seekPoint.a == timeUs || tableIndex == this.timesUs.c() - 1) {
            return new b0_2.a_2(seekPoint);
        } else {
            int nextTableIndex = tableIndex + 1;
            c0_2 nextSeekPoint = new c0_2(this.timesUs.b(nextTableIndex), this.positions.b(nextTableIndex));
            return new b0_2.a_2(seekPoint, nextSeekPoint);
        }
    }

    @Override
    public long j() {
        return this.durationUs;
    }
}
