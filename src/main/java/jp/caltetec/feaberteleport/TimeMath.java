/*
 * Converts between seconds, milliseconds and 50 ms server ticks. Inputs are clamped and results
 * are capped at Long.MAX_VALUE instead of overflowing.
 */
package jp.caltetec.feaberteleport;

final class TimeMath {

    private static final long MILLIS_PER_SECOND = 1_000L;

    private TimeMath() {
    }

    static long positiveSecondsToMillis(long seconds) {
        return secondsToMillis(Math.max(1L, seconds));
    }

    static long nonNegativeSecondsToMillis(long seconds) {
        return secondsToMillis(Math.max(0L, seconds));
    }

    private static long secondsToMillis(long seconds) {
        // Any count above Long.MAX_VALUE / 1000 would overflow when multiplied, so it is capped.
        if (seconds > Long.MAX_VALUE / MILLIS_PER_SECOND) {
            return Long.MAX_VALUE;
        }
        return seconds * MILLIS_PER_SECOND;
    }

    static long safeDeadline(long delayMillis) {
        long now = System.currentTimeMillis();
        // Comparing against MAX_VALUE minus now avoids computing a sum that overflows. A negative
        // delay falls through and clamps to now.
        if (delayMillis >= Long.MAX_VALUE - now) {
            return Long.MAX_VALUE;
        }
        return now + Math.max(0L, delayMillis);
    }

    static long ceilMillisToSeconds(long millis) {
        if (millis <= 0) {
            return 0;
        }
        // Rounds up. For example, 1500 ms gives 1 + 1 = 2 seconds.
        return millis / MILLIS_PER_SECOND + (millis % MILLIS_PER_SECOND == 0 ? 0 : 1);
    }

    static long ceilMillisToTicks(long millis) {
        if (millis <= 0) {
            // The result is never below one tick. For example, 120 ms gives 2 + 1 = 3 ticks.
            return 1;
        }
        return millis / 50L + (millis % 50L == 0 ? 0L : 1L);
    }
}
