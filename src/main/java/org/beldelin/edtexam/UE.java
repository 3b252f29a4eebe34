/*
 * Holds one exam unit identified by its code, with a label, a student count, a base duration, an
 * optional extra-time flag, a set of teachers and a day constraint string. The constraint is
 * parsed lazily into a cached day set, which both the day check and the ordering read. Teacher
 * links are kept on both sides, so teachers are added and cleared through this class.
 */
package org.beldelin.edtexam;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class UE implements Comparable<UE>{

    private final String code;
    private String libelle;
    private double duration;
    private int nb;
    private boolean tiersTemps;
    private Set<Teacher> profs;
    private String constraint;

    /**
     * Cache of parsed constraint days; transient keeps it out of Java serialization, and it is
     * rebuilt from the constraint on demand.
     */
    private transient Set<Integer> days;

    public UE(String code, double duration, int nb) {
        this(code, "", duration, nb);
    }

    public UE(String code, String libelle, double duration, int nb) {
        this.code = code;
        this.libelle = libelle;
        this.duration = duration;
        this.nb = nb;
        this.profs = new HashSet<>();
    }

    public String code() {
        return code;
    }

    public int nb() {
        return nb;
    }

    public double duration() {
        // With extra time the stored base is scaled by 4/3, so a base of 1.5 returns 2.0.
        return duration * (tiersTemps ? 4./3 : 1);
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setDurationWithTiers(double duration) {
        // Inverse of duration(): passing 2.0 with extra time set stores 1.5. The flag must be set
        // before calling this, or the value is stored unscaled.
        this.duration = duration * (isTiersTemps() ? 0.75 : 1);
    }

    public void setNb(int nb) {
        this.nb = nb;
    }

    public boolean isTiersTemps() {
        return tiersTemps;
    }

    public void setTiersTemps(boolean tiersTemps) {
        this.tiersTemps = tiersTemps;
    }

    public String getLibelle(){
        return libelle;
    }

    public Set<Teacher> getTeachers() {
        return profs;
    }

    public void addTeacher(Teacher t) {
        // Also registers this unit on the teacher so both sides stay linked.
        profs.add(t);
        t.addUE(this);
    }

    public void clearTeachers() {
        for(Teacher t : getTeachers()) {
            // Each teacher drops this unit before the local set is emptied.
            t.remUE(this);
        }
        profs.clear();
    }

    public void setLibelle(String libelle){
        this.libelle = libelle;
    }

    public String getConstraint() {
        return constraint;
    }

    public void setConstraint(String constraint) {
        this.constraint = constraint;
        // Drops the cache so the next day lookup reparses the new constraint.
        days = null;
    }

    // Parses the constraint (e.g. "1,3-5") into 1-based day numbers; without constraint, days 1 to 20 are allowed
    private Set<Integer> getDays() {
        if(days == null) {
            if(constraint == null || constraint.isBlank()) {
                // This default set is returned without being cached, so days stays null.
                return Set.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20);
            }

            String[] tokens = constraint.split(",");
            days = new HashSet<>();

            for(String token : tokens) {
                if(token.contains("-")) {
                    // A range such as "3-5" adds 3, 4 and 5; if min exceeds max nothing is added.
                    // Spaces around numbers make parseInt throw.
                    String[] minmax = token.split("-");
                    int min = Integer.parseInt(minmax[0]);
                    int max = Integer.parseInt(minmax[1]);
                    for(int i = min; i <= max; i++) {
                        days.add(i);
                    }
                } else {
                    days.add(Integer.parseInt(token));
                }
            }
        }
        return days;
    }

    public boolean isValidDay(int day) {
        if(constraint != null && !constraint.isBlank()) {
            // The day argument is 0-based, so with "1,3-5" day 0 is valid and day 1 is not.
            return getDays().contains(day + 1);
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hash and equality use only the code.
        hash = 13 * hash + Objects.hashCode(this.code);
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
        final UE other = (UE) obj;
        return Objects.equals(this.code, other.code);
    }

    @Override
    public int compareTo(UE t) {
        // Student counts are bucketed by 50 and sorted descending, so 120 (bucket 2) comes before
        // 99 (bucket 1).
        int cmp = -Integer.compare(nb/50, t.nb/50);
        if(cmp == 0) {
            // Then fewer allowed days first, then longer base duration without the extra-time
            // factor, then code ignoring case.
            cmp = Integer.compare(getDays().size(), t.getDays().size());
        }
        if(cmp == 0) {
            cmp = -Double.compare(duration, t.duration);
        }
        if(cmp == 0) {
            cmp = String.CASE_INSENSITIVE_ORDER.compare(code, t.code);
        }

        return cmp;
    }

    @Override
    public String toString() {
        return code;
    }


}
