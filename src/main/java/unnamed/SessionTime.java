package unnamed;

/**
 * A point in time in milliseconds, microseconds and seconds. seenMask tells which were read (1 ms,
 * 2 us, 4 seconds): ms is required, a missing us is ms * 1000 and a missing seconds ms / 1000.
 */
public final class SessionTime {
    public final long ms;
    public final long us;
    public final long seconds;

    public SessionTime(int seenMask, long ms, long us, long seconds) {
        if ((seenMask & 1) == 0) {
            throw new IllegalArgumentException("Field 'ms' is required");
        }
        this.ms = ms;
        this.us = (seenMask & 2) != 0 ? us : ms * 1000;
        this.seconds = (seenMask & 4) != 0 ? seconds : ms / 1000;
    }
}
