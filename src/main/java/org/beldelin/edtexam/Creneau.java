/*
 * Holds where and when one UE's exam takes place. Callers change it in place through the returned
 * lists and the remove methods. The constructors all lead to the four-argument one, which copies
 * both lists, so arguments built with List.of still end up editable.
 */
package org.beldelin.edtexam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One UE's exam: its rooms (names), its horaire (null while unscheduled) and its surveillants
 * (teacher ids). It keeps its own modifiable lists. Creneaux sort by horaire, unscheduled last.
 */
public class Creneau implements Comparable<Creneau> {
    private UE ue;
    private List<String> salles;
    private Horaire horaire;
    private List<String> surveillants;

    public Creneau(UE ue) {
        this(ue, new ArrayList<>(), null, new ArrayList<>());
    }

    public Creneau(UE ue, List<String> salles, Horaire horaire, List<String> surveillants) {
        this.ue = ue;
        // Copying turns an immutable argument such as List.of(salle) into an ArrayList that
        // removeSalle can clear.
        this.salles = new ArrayList<>(salles);
        this.horaire = horaire;
        this.surveillants = new ArrayList<>(surveillants);
    }

    public Creneau(UE ue, String salle, Horaire horaire, List<String> surveillants) {
        this(ue, List.of(salle), horaire, surveillants);
    }

    public Creneau(UE ue, String salle, Horaire horaire) {
        this(ue, List.of(salle), horaire, List.of());
    }

    public UE ue() {
        return ue;
    }

    public Horaire horaire() {
        return horaire;
    }

    /**
     * The held list itself is returned, so a caller that adds or removes rooms changes this
     * creneau.
     */
    public List<String> salles() {
        return salles;
    }

    // La première salle, ou null
    public String salle() {
        return salles.isEmpty() ? null : salles.get(0);
    }

    public List<String> surveillants() {
        return surveillants;
    }

    public void removeHoraire() {
        horaire = null;
    }

    public void removeSalle() {
        salles.clear();
    }

    public void removeSurveillant() {
        surveillants.clear();
    }

    @Override
    public int compareTo(Creneau c) {
        // nullsLast puts a null horaire after every set one, and two nulls compare equal. So day 0
        // at 9.0 sorts before an unscheduled creneau.
        return Comparator.nullsLast(Horaire::compareTo).compare(horaire, c.horaire);
    }

    @Override
    public String toString() {
        return ue.code();
    }
}
