/*
 * Holds the exam-scheduling inputs and the data derived from them for Planning: exam days and time
 * slots, rooms, students, UEs, teachers and the map of incompatible UEs. loadStudents must run
 * first because it creates the students, the per-UE student sets and the UE map, and loadTeachers,
 * loadTiersTemps, loadUE and getConstraints all read those maps. loadStudents, loadTiersTemps and
 * loadUE each replace planning with a new Planning built on this object. loadStudents and loadUE
 * also clear the cached constraints, so the next getConstraints call rebuilds them from ueStudents
 * and the current ues.
 */
package org.beldelin.edtexam;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.beldelin.common.JavaLoader;
import org.beldelin.common.Util;

public class Param {

    /**
     * Column headers for the UE table; the IND_* constants below are positions in this array, in
     * the planning table and file and in the rows read by readUE, so they must stay in step.
     */
    public final static String[] COLNAMES = new String[] {"UE", "Libellé", "Nb étudiants", "Durée", "Jour", "Heure", "Fin", "Salle", "Contrainte", "Surveillants", "Incompatibilité"};
    public final static int IND_CODE_UE = 0;
    public final static int IND_NOM_UE = 1;
    public final static int IND_NB_ETU = 2;
    public final static int IND_DUR = 3;
    public final static int IND_DAY = 4;
    public final static int IND_H_START = 5;
    public final static int IND_H_END = 6;
    public final static int IND_SALLE = 7;
    public final static int IND_CONS = 8;
    public final static int IND_SURV = 9;
    public final static int IND_MSG = 10;

    /**
     * Day 0 of the exam period; every day number here, including those inside teachers'
     * unavailability ranges, is a day offset from this date.
     */
    private LocalDate startDate;
    /**
     * Number of weekdays that getDays returns, not a count of calendar days.
     */
    private int nbJour;
    private double minInterval;
    private int nbParallelUE;

    /**
     * Keyed by the first column of the student file, which loadTiersTemps matches against the INE.
     */
    private Map<String, Student> students;
    // Etudiants pour chaque UE (le tiers-temps n'est pas pris en compte ici)
    Map<String, Set<Student>> ueStudents;

    /**
     * Keyed by UE code; loadStudents fills it, loadUE adds and drops entries, and the constraints
     * map and teachers hold these same UE objects.
     */
    private Map<String, UE> ues;
    /**
     * Keyed by teacher id; loadTeachers fills it, and the UE-teacher and unavailability files are
     * looked up in it.
     */
    private Map<String, Teacher> teachers;
    /**
     * Slot templates for a single day; getHoraires copies each of them onto every exam day.
     */
    private List<Horaire> horaireJour;
    private List<Salle> salles;

    /**
     * Symmetric map from a UE to the UEs that share at least one student with it. Being transient
     * keeps it out of the serialized form; null means getConstraints must rebuild it.
     */
    private transient Map<UE, Set<UE>> constraints;

    public Planning planning;

    /**
     * Defaults are ten exam days, one UE at a time and seventeen start times from 8 to 17.5, each
     * with day -1 and its own duration value.
     */
    public Param() {
        this.nbJour = 10;
        this.minInterval = 0.49;
        nbParallelUE = 1;
        this.startDate = LocalDate.of(2025, 1, 1);

        horaireJour = new ArrayList<>();
        horaireJour.add(new Horaire(-1, 8d, 5.5d));
        horaireJour.add(new Horaire(-1, 9d, 4.5d));
        horaireJour.add(new Horaire(-1, 9.5d, 4d));
        horaireJour.add(new Horaire(-1, 10d, 3.5d));
        horaireJour.add(new Horaire(-1, 10.5d, 3d));
        horaireJour.add(new Horaire(-1, 11d, 2.5d));
        horaireJour.add(new Horaire(-1, 11.5d, 1.5d));
        horaireJour.add(new Horaire(-1, 13d, 6d));
        horaireJour.add(new Horaire(-1, 13.5d, 6d));
        horaireJour.add(new Horaire(-1, 14d, 5.5d));
        horaireJour.add(new Horaire(-1, 14.5d, 5.5d));
        horaireJour.add(new Horaire(-1, 15d, 4d));
        horaireJour.add(new Horaire(-1, 15.5d, 4d));
        horaireJour.add(new Horaire(-1, 16d, 3.5d));
        horaireJour.add(new Horaire(-1, 16.5d, 3d));
        horaireJour.add(new Horaire(-1, 17d, 2.5d));
        horaireJour.add(new Horaire(-1, 17.5d, 1.5d));

        // Rooms are read with XStream from salle.xml next to the jar. If there is no jar or no
        // file, or the read fails (a dialog then shows the error), the built-in list below is used
        // instead.
        File f = JavaLoader.getJarFile(Param.class);
        if(f != null && new File(f.getParentFile(), "salle.xml").exists()) {
            try {
                salles = (List<Salle>) Util.getXStream().fromXML(new File(f.getParentFile(), "salle.xml"));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Impossible de charger le fichier salle.xml" + ex);
                salles = null;
            }
        }

        if(salles == null) {
            salles = new ArrayList<>();
            salles.add(new Salle("Donzelot", 150, 1));
            salles.add(new Salle("Petit", 100, 2));
            salles.add(new Salle("GrandAmphi", 200, 4));
            salles.add(new Salle("Leveque", 96, 3));
            salles.add(new Salle("Cloche", 56, 5));
            salles.add(new Salle("K1", 90, 6));
            salles.add(new Salle("T1", 90, 7));
            salles.add(new Salle("D02", 45, 8));
            // Priority 0 rooms are active but not usable, so room allocation skips them and they
            // are picked only by name.
            salles.add(new Salle("C21", 10, 0));
            salles.add(new Salle("AmphiSanté", 400, 0));
        }

        // Starts empty, so if loadUnavail runs before loadTeachers it reports every id as unknown.
        teachers = new HashMap<>();
    }

    public Param(LocalDate startDate, int nbJour, double minInterval, int nbParallelUE) {
        // Runs first so rooms and time slots still get their defaults; only the four scalar
        // settings are overridden.
        this();
        this.startDate = startDate;
        this.nbJour = nbJour;
        this.minInterval = minInterval;
        this.nbParallelUE = nbParallelUE;
    }

    // Loading students from CSV file
    public void loadStudents(File csvFile) throws IOException {
        students = new HashMap<>();
        ueStudents = new HashMap<>();
        // Semicolon-separated rows of id, first name, last name and UE code, one row per student
        // and UE. Reading stops at the first row with at most one field, such as a blank line,
        // even if more rows follow.
        try (CSVReader r = new CSVReader(new FileReader(csvFile), ';')) {
            for (String[] line = r.readNext(); line != null && line.length > 1; line = r.readNext()) {
                // The names from a student's first row are kept; later rows only add UEs.
                var s = students.get(line[0]);
                if(s == null) {
                    s = new Student(line[0], line[1], line[2]);
                    students.put(line[0], s);
                }
                String ue = line[3].trim();
                s.addUE(ue);

                if (!ueStudents.containsKey(ue)) {
                    ueStudents.put(ue, new HashSet<>());
                }
                ueStudents.get(ue).add(s);
            }
        }

        // Each UE starts with 2 hours and a count of distinct students, so 40 rows naming one UE
        // for 38 different ids give 38.
        ues = new HashMap<>();
        for (String ue: ueStudents.keySet()) {
            ues.put(ue, new UE(ue, 2.0, ueStudents.get(ue).size()));
        }

        // The UE objects are all new, so incompatibilities cached for the old ones are dropped.
        constraints = null;
        planning = new Planning(this);
    }

    public Set<String>[] loadTeachers(File teacherFile, File teacherUEFile) throws IOException {
        // A reload replaces every teacher; both sheets skip their first row as a header.
        teachers.clear();

        try (XSSFWorkbook wk = new XSSFWorkbook(new FileInputStream(teacherFile))) {
            XSSFSheet sheet = wk.getSheetAt(0);
            boolean first = true;
            for (Row row : sheet) {
                if(first) {
                    first = false;
                    continue;
                }

                // Columns are id, two name parts joined by a space, and status; a later row with
                // the same id replaces the earlier teacher.
                Teacher t = new Teacher(getCelltoString(row.getCell(0)), getCelltoString(row.getCell(1)) + " " + getCelltoString(row.getCell(2)), getCelltoString(row.getCell(3)));
                teachers.put(t.getId(), t);
            }
        }

        Set<String> noUE = new HashSet<>();
        Set<String> noTeacher = new HashSet<>();

        try (XSSFWorkbook wk = new XSSFWorkbook(new FileInputStream(teacherUEFile))) {
            XSSFSheet sheet = wk.getSheetAt(0);
            boolean first = true;
            for (Row row : sheet) {
                if(first) {
                    first = false;
                    continue;
                }

                // Column 0 holds the UE code and column 3 the teacher id; column 4 is used only in
                // the unknown-teacher report.
                String ue = getCelltoString(row.getCell(0)).strip();
                String idTeacher = getCelltoString(row.getCell(3)).strip();
                if(!ues.containsKey(ue)) {
                    noUE.add(ue);
                }
                if(!teachers.containsKey(idTeacher)) {
                    noTeacher.add(idTeacher + "-" + getCelltoString(row.getCell(4)));
                }
                // Only teachers whose status is in Teacher.MONITOR are attached; unknown UEs and
                // ids are collected instead of stopping the load.
                if(ues.containsKey(ue) && teachers.containsKey(idTeacher) && teachers.get(idTeacher).canMonitor()) {
                    ues.get(ue).addTeacher(teachers.get(idTeacher));
                }
            }
        }

        // Index 0 holds unknown UE codes and index 1 holds unknown teachers as id-column4.
        return new Set[] { noUE, noTeacher };
    }

    public Set<String> loadUnavail(File unavail) throws IOException {
        // Clearing first makes a reload replace each teacher's unavailability instead of adding to
        // it.
        for(Teacher t : teachers.values()) {
            t.clearUnavail();
        }

        Set<String> noTeacher = new HashSet<>();

        try (XSSFWorkbook wk = new XSSFWorkbook(new FileInputStream(unavail))) {
            XSSFSheet sheet = wk.getSheetAt(0);
            boolean first = true;
            for (Row row : sheet) {
                if(first) {
                    first = false;
                    continue;
                }

                // Column 1 holds the teacher id, column 2 is used only in the report, and columns
                // 3 and 4 hold the start and end as dd/MM/yyyy HH:mm.
                String idTeacher = getCelltoString(row.getCell(1)).strip();
                if(!teachers.containsKey(idTeacher)) {
                    noTeacher.add(idTeacher + "-" + getCelltoString(row.getCell(2)));
                    continue;
                }

                String start = getCelltoString(row.getCell(3)).strip();
                String end = getCelltoString(row.getCell(4)).strip();
                DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
                LocalDateTime d1 = LocalDateTime.from(dateFormat.parse(start));
                LocalDateTime d2 = LocalDateTime.from(dateFormat.parse(end));

                // Each bound becomes a day offset from startDate plus a decimal hour: a start two
                // days after startDate at 14:30 gives day 2 and 14.5, which Teacher stores as 62.5
                // hours. A badly formatted date throws a DateTimeParseException out of this
                // method.
                teachers.get(idTeacher).addUnavail((int) startDate.until(d1, ChronoUnit.DAYS), d1.getHour() + d1.getMinute() / 60.,
                        (int) startDate.until(d2, ChronoUnit.DAYS), d2.getHour() + d2.getMinute() / 60.);
            }
        }

        return noTeacher;
    }

    // Loading tiers-temps students from CSV file
    public void loadTiersTemps(File csvFile) throws IOException {
        // Flags are reset first so a new file replaces the previous list instead of adding to it.
        for(Student s : students.values()) {
            s.tiersTemps = false;
        }
        for(UE ue : ues.values()) {
            ue.setTiersTemps(false);
        }

        try (CSVReader r = new CSVReader(new FileReader(csvFile), ';')) {
            // Only the first column, the INE, is read; reading stops at the first empty line or
            // blank first field.
            for (String[] line = r.readNext(); line != null && line.length > 0 && !line[0].isBlank(); line = r.readNext()) {
                String ine = line[0].trim();
                if(!students.containsKey(ine)) {
                    // An unknown INE stops the load with an exception; flags set by earlier rows
                    // stay set.
                    throw new IllegalArgumentException("Etudiant " + ine + " inconnu");
                }
                Student s = students.get(ine);
                s.tiersTemps = true;
                // A UE is flagged as soon as any one of its students is.
                for (String ue : s.ues) {
                    // A UE that the UE file dropped is no longer in the base.
                    if(ues.containsKey(ue)) {
                        ues.get(ue).setTiersTemps(true);
                    }
                }
            }
        }

        planning = new Planning(this);
    }

   public Set<String> loadUE(File file) throws IOException {
        Set<String> unknownUE = new TreeSet<>();
        Set<String> knownUE = new HashSet<>();

        // The format is chosen from the extension alone, ignoring case; any other name is read as
        // a semicolon-separated CSV.
        if(file.getName().toLowerCase().endsWith(".xlsx")) {
            // XLSX file
            try (XSSFWorkbook wk = new XSSFWorkbook(new FileInputStream(file))) {
                XSSFSheet sheet = wk.getSheetAt(0);
                boolean first = true;
                for (Row row : sheet) {
                    if(first) {
                        first = false;
                        continue;
                    }

                    // Only the first four columns are read, in IND_* order: code, label, student
                    // count and duration.
                    String[] line = new String[4];
                    for(int i = 0; i < line.length; i++) {
                        line[i] = getCelltoString(row.getCell(i)).strip();
                    }

                    UE ue = readUE(line, unknownUE);

                    knownUE.add(ue.code());
                }
            }
        } else {
            // CSV file
            try (CSVReader r = new CSVReader(new FileReader(file), ';')) {
                r.readNext(); // header line
                // Each CSV line needs at least four fields, because readUE reads up to IND_DUR.
                for (String[] line = r.readNext(); line != null; line = r.readNext()) {
                    UE ue = readUE(line, unknownUE);

                    knownUE.add(ue.code());
                }
            }
        }

        // UEs missing from the file are removed from ues but stay in ueStudents and in each
        // student's own UE set; getConstraints and loadTiersTemps skip them.
        ues.keySet().retainAll(knownUE);
        // The dropped UEs leave the cached incompatibilities.
        constraints = null;

        planning = new Planning(this);

        // Sorted codes that were not in ues before this file and were created from it.
        return unknownUE;
   }

    /**
     * Duration may be "1:30", "1h30", "2h" or a decimal such as 1.5; "1h30" gives 1 + 30/60 = 1.5.
     * A blank duration leaves an existing UE unchanged and gives a new one 2 hours, as loadStudents
     * does; a blank student count gives a new one 0.
     */
    private UE readUE(String[] line, Set<String> unknownUE) {
        String codeUE = line[IND_CODE_UE].trim();
        Double dur = null;
        if(!line[IND_DUR].isBlank()) {
            if (line[IND_DUR].contains(":")) {
                dur = Horaire.string2hour(line[IND_DUR]);
            } else if (line[IND_DUR].toLowerCase().contains("h")) {
                // split drops trailing empty tokens, so "2h" yields the single token "2" and 2.0,
                // while "1h30" yields "1" and "30".
                String[] tokens = line[IND_DUR].toLowerCase().split("h");
                dur = Integer.parseInt(tokens[0]) + (tokens.length > 1 && !tokens[1].isBlank() ? Double.parseDouble(tokens[1]) / 60.0 : 0.0);
            } else {
                dur = Double.parseDouble(line[IND_DUR]);
            }
        }

        UE ue;
        // A new code is reported and created with the file's label. For a known code the label is
        // always replaced, but the count is replaced only when it is a positive number.
        if (!ues.keySet().contains(codeUE)) {
            unknownUE.add(codeUE);
            ue = new UE(codeUE, line[IND_NOM_UE], dur != null ? dur : 2.0,
                    line[IND_NB_ETU].isBlank() ? 0 : Integer.parseInt(line[IND_NB_ETU]));
            ues.put(ue.code(), ue);
        } else {
            ue = getUEs().get(codeUE);
            ue.setLibelle(line[IND_NOM_UE]);
            if(!line[IND_NB_ETU].isBlank() && Integer.parseInt(line[IND_NB_ETU]) > 0)
                ue.setNb(Integer.parseInt(line[IND_NB_ETU]));
            if(dur != null)
                ue.setDuration(dur);
        }
        return ue;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setNbJour(int nbJour) {
        this.nbJour = nbJour;
    }

    public double getMinInterval() {
        return minInterval;
    }

    public void setMinInterval(double minInterval) {
        this.minInterval = minInterval;
    }

    public int getNbParallelUE() {
        return nbParallelUE;
    }

    public void setNbParallelUE(int nbParallelUE) {
        this.nbParallelUE = nbParallelUE;
    }

    /**
     * Walks forward from startDate and keeps the offsets of Monday-to-Friday dates until nbJour
     * are found. Starting on a Thursday with nbJour 3 gives 0, 1 and 4; a zero or negative nbJour
     * gives an empty set.
     */
    public Set<Integer> getDays() {
        TreeSet<Integer> days = new TreeSet<>();
        for(int i = 0; days.size() < nbJour; i++) {
            int d = startDate.plusDays(i).getDayOfWeek().getValue();
            if (d >= 1 && d <= 5) { // 1 is Monday, 5 is Friday
                days.add(i);
            }
        }
        return days;
    }

    public LocalDate getDate(int day) {
        return startDate.plusDays(day);
    }

    /**
     * Inverse of getDate; a date before startDate gives a negative day.
     */
    public int getDay(LocalDate d) {
        return (int) startDate.until(d, ChronoUnit.DAYS);
    }

    /**
     * Pairs every exam day with every template, so ten days and the seventeen default templates
     * give 170 slots; each call builds new Horaire objects.
     */
    public Collection<Horaire> getHoraires() {
        Collection<Horaire> horaires = new ArrayList<>();
        for (int d : getDays()) {
            for (Horaire h: horaireJour) {
                horaires.add(new Horaire(d, h.hour(), h.duration()));
            }
        }
        return horaires;
    }

    public Map<String, UE> getUEs() {
        return ues;
    }

    public Teacher getTeacher(String id) {
        return teachers.get(id);
    }

    public Collection<Teacher> getTeachers() {
        return teachers.values();
    }

    /**
     * At least two monitors per room, or one plus one per full 60 students when that is higher: 1
     * room and 150 students give max(2, 1 + 2) = 3.
     */
    public int getNbSurv(int nbSalles, int nbEtu) {
        return Math.max(nbSalles * 2, 1 + nbEtu / 60);
    }

    /**
     * Searches only active rooms and compares names ignoring case; an inactive or unknown name
     * gives null.
     */
    public Salle getSalle(String name) {
        for(Salle s : getSallesActives()) {
            if(s.name().equalsIgnoreCase(name)) {
                return s;
            }
        }
        return null;
    }

    public List<Salle> getSalles() {
        return salles;
    }

    public List<Salle> getSallesActives() {
        return salles.stream().filter(Salle::isActive).toList();
    }

    /**
     * Unlike getSallesActives, this leaves out active rooms with priority 0.
     */
    public List<Salle> getSallesUtiles() {
        return salles.stream().filter(Salle::isUsable).toList();
    }

    public void setSalles(List<Salle> salles) {
        this.salles = salles;
    }

    /**
     * True when the UE has more students than the largest usable room holds; with no usable room
     * the maximum is 0, so any UE with students counts.
     */
    public boolean isMultiSalles(UE ue) {
        int maxCapa = getSallesUtiles().stream().map(Salle::capacity).reduce(Integer::max).orElse(0);
        return ue.nb() > maxCapa;
    }

    public List<Horaire> getHoraireJour() {
        return horaireJour;
    }

    public void setHoraireJour(List<Horaire> horaireJour) {
        this.horaireJour = horaireJour;
    }

    /**
     * Built lazily from ueStudents. For each ordered pair of distinct UEs still in ues, one shared
     * student is enough to link them both ways, hence the break. Each unordered pair is visited
     * twice, but the sets ignore the repeat. A UE that shares no student has no key, so a lookup
     * on it gives null rather than an empty set.
     */
    public Map<UE, Set<UE>> getConstraints() {
        if(constraints == null) {
            constraints = new HashMap<>();
            for (String ue : ueStudents.keySet()) {
                Set<Student> studs = ueStudents.get(ue);
                for (String ue2 : ueStudents.keySet()) {
                    // UEs dropped by loadUE keep their students but are left out.
                    if (ue.equals(ue2) || !ues.containsKey(ue) || !ues.containsKey(ue2)) {
                        continue;
                    }
                    for (Student s : ueStudents.get(ue2)) {
                        if (studs.contains(s)) {
                            UE u1 = ues.get(ue), u2 = ues.get(ue2);
                            if (!constraints.containsKey(u1)) {
                                constraints.put(u1, new HashSet<>());
                            }
                            if (!constraints.containsKey(u2)) {
                                constraints.put(u2, new HashSet<>());
                            }
                            constraints.get(u1).add(u2);
                            constraints.get(u2).add(u1);
                            break;
                        }
                    }
                }
            }
        }
        return constraints;
    }

    public static String getCelltoString(Cell cell) {
        // A missing cell gives an empty string; otherwise DataFormatter returns the text as the
        // cell's format displays it, so numeric ids come back as text.
        if(cell == null) {
            return "";
        }
        DataFormatter formatter = new DataFormatter();
        return formatter.formatCellValue(cell);
    }

}
