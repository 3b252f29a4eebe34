package org.beldelin.edtexam;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Student record keyed by INE. equals and hashCode use only ine, so the per-UE student sets count
 * each INE once, and ues holds the UE codes read from the student file.
 */
public class Student {
    public String ine;
    public String fname;
    public String lname;
    public Set<String> ues;
    /**
     * Set by the tiers-temps load, which first clears it for every student.
     */
    public boolean tiersTemps;

    public Student(String ine, String fname, String lname) {
        this.ine = ine;
        this.fname = fname;
        this.lname = lname;
        ues = new HashSet<>();
    }

    public void addUE(String ue) {
        ues.add(ue);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + Objects.hashCode(this.ine);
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
        final Student other = (Student) obj;
        return Objects.equals(this.ine, other.ine);
    }

    @Override
    public String toString() {
        return "{" + ine + "-" + fname + " " + lname + "-" + Arrays.deepToString(ues.toArray()) + "}";
    }
}
