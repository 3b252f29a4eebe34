package org.beldelin.edtexam;

import org.apache.commons.lang.math.DoubleRange;

/**
 * A time slot: a day (offset from Param's start date, -1 in the daily templates), a start hour
 * and a duration, both in decimal hours (9.5 is 9:30). Order, equality and hashing use the day
 * and the hour only.
 */
public class Horaire implements Comparable<Horaire> {
    private int day;
    private double hour;
    /**
     * Package-visible, so classes of this package can change it. It takes no part in order,
     * equality or hash.
     */
    double duration;

    public Horaire(int day, double hour, double duration) {
        this.day = day;
        this.hour = hour;
        this.duration = duration;
    }

    public int day() {
        return day;
    }

    public double hour() {
        return hour;
    }

    public double duration() {
        return duration;
    }

    /**
     * The slot in absolute hours from the start date (day * 24 + hour), widened by margin on each
     * side, the scale Teacher keeps its unavailability in.
     */
    public DoubleRange getRange(double margin) {
        // Day 2 at 9.5 gives 57.5. A -1 template day gives negative values.
        double start = day * 24 + hour;
        return new DoubleRange(start - margin, start + duration + margin);
    }

    /**
     * True when the two slots overlap or fewer than minInterval hours lie between them; a null
     * slot intersects nothing.
     */
    public boolean isIntersects(Horaire h, double minInterval) {
        if(h == null) {
            return false;
        }
        double start = day * 24 + hour, hStart = h.day * 24 + h.hour;
        // The comparisons are strict, so with minInterval 0 a slot ending at 11 does not meet one
        // starting at 11. With 9 for 2h against 11.5 and 0.49, 11.5 < 11.49 is false.
        return start < hStart + h.duration + minInterval && hStart < start + duration + minInterval;
    }

    // "1:30" gives 1.5
    public static double string2hour(String s) {
        String[] tokens = s.trim().split(":");
        // Only ':' splits, so "1h30" throws NumberFormatException. Minutes must be an integer;
        // hours may be decimal ("1.5" gives 1.5).
        return Double.parseDouble(tokens[0]) + (tokens.length > 1 ? Integer.parseInt(tokens[1]) / 60.0 : 0);
    }

    // 8.0 gives "08:00"
    public static String hour2string(double hour) {
        // Rounding to whole minutes before splitting keeps 8/3 hours at 160 minutes, "02:40".
        long minutes = Math.round(hour * 60);
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    public int compareTo(Horaire h) {
        int cmp = Integer.compare(day, h.day);
        if(cmp == 0) {
            cmp = Double.compare(hour, h.hour);
        }
        return cmp;
    }

    @Override
    public int hashCode() {
        // Like equals, this ignores duration. Double.hashCode tells 0.0 from -0.0, as
        // Double.compare does.
        return 31 * day + Double.hashCode(hour);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Horaire h && compareTo(h) == 0;
    }
}
