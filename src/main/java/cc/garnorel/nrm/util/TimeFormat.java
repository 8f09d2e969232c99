/*
 * Formats second counts and epoch deadlines as short duration strings. Months are fixed 30-day
 * blocks and weeks are 7 days; none of the methods use calendar dates.
 */
package cc.garnorel.nrm.util;

import java.time.Instant;

/**
 * Human-facing duration strings.
 */
public final class TimeFormat {

    private TimeFormat() {}

    /** e.g. {@code 6M:2W:3D} for months/weeks/days remaining (30/7 day approximations). */
    public static String formatMonthsWeeksDays(Long totalSeconds) {
        if (totalSeconds == null || totalSeconds <= 0) {
            return "0M:0W:0D";
        }
        // Rounds up to whole days: 1 second gives 1 day and 86401 gives 2. For example, 200 days
        // gives 6 months, and the remaining 20 days give 2W 6D.
        long totalDays = (totalSeconds + 86399L) / 86400L;
        long months = totalDays / 30L;
        long remDays = totalDays % 30L;
        long weeks = remDays / 7L;
        long days = remDays % 7L;
        return months + "M:" + weeks + "W:" + days + "D";
    }

    public static String formatAuctionCountdown(long totalSeconds) {
        // A negative input is treated as zero and reported as ended.
        long s = Math.max(0L, totalSeconds);
        if (s <= 0) {
            return "Ended";
        }
        long days = s / 86400L;
        s %= 86400L;
        long hours = s / 3600L;
        s %= 3600L;
        long minutes = s / 60L;
        long seconds = s % 60L;

        // Only the three largest units are shown; for example, 90061 seconds gives "1d 1h 1m",
        // with the seconds dropped.
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m " + seconds + "s";
        }
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    /** Months use 30-day blocks; returns {@code N/A} when {@code epochSec} is null. */
    public static String formatRemainingFromNow(Long epochSec) {
        if (epochSec == null) {
            return "N/A";
        }
        long now = Instant.now().getEpochSecond();
        // Measured against the current wall clock, so any deadline at or before now reports
        // Expired.
        long remaining = Math.max(0, epochSec - now);
        if (remaining == 0) {
            return "Expired";
        }

        long months = remaining / (30L * 86400L);
        remaining %= (30L * 86400L);
        long days = remaining / 86400L;
        remaining %= 86400L;
        long hours = remaining / 3600L;
        remaining %= 3600L;
        long minutes = remaining / 60L;
        long seconds = remaining % 60L;

        // Every field is printed even when it is zero, such as "0mo 0d 2h 0m 5s".
        return months + "mo " + days + "d " + hours + "h " + minutes + "m " + seconds + "s";
    }
}
