package org.beldelin.edtexam;

import java.util.Objects;

import org.beldelin.common.param.ReflectObject;

/**
 * Represents an exam room with a capacity, a priority and an on/off switch. equals and hashCode
 * use only the name, while compareTo orders by priority, so rooms can be sorted for allocation and
 * still be found by name in sets and maps.
 */
public class Salle implements Comparable<Salle> {
    private String name;
    @ReflectObject.Comment("Capacité de la salle pour les examens")
    private int capacity;
    @ReflectObject.Comment("Priorité d'utilisation d'une salle.\n1 pour une salle prioritaire et 100 pour une salle à éviter\n0 pour une affectation manuelle.")
    private int priority;
    @ReflectObject.Comment("Permet d'utiliser une salle ou non.\nMettre true pour l'activer et false pour la désactiver")
    private boolean active;

    public Salle(String name, int capacity, int priority) {
        this.name = name;
        this.capacity = capacity;
        this.priority = priority;
        active = true;
    }

    public String name() {
        return name;
    }

    public int capacity() {
        return capacity;
    }

    public int priority() {
        return priority;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Priority 0 rooms are left out even when active, though getSalle can still find them by name.
     */
    public boolean isUsable() {
        return isActive() && priority > 0;
    }

    @Override
    public int compareTo(Salle t) {
        // Lower priority comes first, then larger capacity, then name ignoring case: of two
        // priority-1 rooms with 150 and 90 seats, the 150-seat room sorts first.
        int cmp = Integer.compare(priority, t.priority);
        if(cmp == 0) {
            cmp = -Integer.compare(capacity, t.capacity);
        }
        if(cmp == 0) {
            cmp = String.CASE_INSENSITIVE_ORDER.compare(name, t.name);
        }
        return cmp;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 79 * hash + Objects.hashCode(this.name);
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
        final Salle other = (Salle) obj;
        return Objects.equals(this.name, other.name);
    }


    @Override
    public String toString() {
        return name + "[" + capacity + "] - " + (isActive() ? "Active" : "Inactive");
    }
}
