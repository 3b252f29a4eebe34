package org.beldelin.edtexam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.math.DoubleRange;

/**
 * Teacher record holding a status, the UEs assigned to the teacher and periods of unavailability.
 * Unavailable periods are stored as hour ranges counted from day 0, and isAvailable checks a
 * slot's range against them. Equality uses the id, and sorting uses the name.
 */
public class Teacher implements Comparable<Teacher> {

    /**
     * Statuses allowed to supervise exams; matching is exact and case-sensitive, so any other
     * spelling makes canMonitor false.
     */
    public static final Set<String> MONITOR = Set.of("PR", "MCF", "PRCE", "PRAG", "CPJ", "LECT", "PAST", "CONV", "ATER", "DO");
    private final String id;
    private final String name;
    private final String status;
    private final List<DoubleRange> unavail;
    private final Set<UE> ues;

    public Teacher(String id, String name, String status) {
        this.id = id;
        this.name = name;
        this.status = status;
        ues = new HashSet<>();
        unavail = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void addUnavail(int startDay, double startTime, int endDay, double endTime) {
        // Day 2 at 14.5 becomes 2 * 24 + 14.5 = 62.5, so a period that crosses midnight or spans
        // several days stays a single range.
        unavail.add(new DoubleRange(startDay * 24 + startTime, endDay * 24 + endTime));
    }

    public void clearUnavail() {
        unavail.clear();
    }

    public boolean isAvailable(DoubleRange hours) {
        // Available only when no stored range overlaps; DoubleRange includes both ends, so a slot
        // that starts exactly when an unavailability ends counts as overlapping.
        return unavail == null || unavail.stream().noneMatch(r -> r.overlapsRange(hours));
    }

    public boolean isAvailable(Horaire h) {
        return isAvailable(h.getRange(0.0));
    }

    public boolean canMonitor() {
        return MONITOR.contains(status);
    }

    public void addUE(UE ue) {
        ues.add(ue);
    }

    public void remUE(UE ue) {
        ues.remove(ue);
    }

    @Override
    public String toString() {
        return id + " - " + name;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Teacher other = (Teacher) obj;
        return Objects.equals(this.id, other.id);
    }

    @Override
    public int compareTo(Teacher t) {
        return getName().compareTo(t.getName());
    }

}
