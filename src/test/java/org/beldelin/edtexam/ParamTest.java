/*
 * Checks how Param builds and changes a base: from the files TestData writes into the temporary
 * directory, through the UE, teacher, unavailability and tiers-temps loaders, and through an
 * XStream save and reopen. It also covers the settings the search reads and the room list taken
 * from salle.xml next to a jar. Rows are compared as the strings TestData.table gives, whose
 * columns begin with code, label, student count and duration, and end with the state.
 */
package org.beldelin.edtexam;

import static org.beldelin.edtexam.TestData.creneau;
import static org.beldelin.edtexam.TestData.param;
import static org.beldelin.edtexam.TestData.search;
import static org.beldelin.edtexam.TestData.table;
import static org.beldelin.edtexam.TestData.xlsx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.beldelin.common.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParamTest {
    @TempDir
    Path dir;

    @Test
    void newBaseWithoutThenWithTeacherFiles() throws Exception {
        // With no teacher files, every UE shows the default 02:00 duration and the state
        // Incomplet.
        Param param = param(dir, false);
        assertEquals(List.of("[A, , 40, 02:00, , , , , , , Incomplet]", "[B, , 30, 02:00, , , , , , , Incomplet]",
                "[C, , 250, 02:00, , , , , , , Incomplet]", "[D, , 20, 02:00, , , , , , , Incomplet]"), table(param));
        assertEquals(Set.of("B"), param.getConstraints().get(param.getUEs().get("A")).stream().map(UE::code).collect(java.util.stream.Collectors.toSet()));

        param = param(dir, true);
        // The two returned sets hold the entries that matched nothing in the base, here X and
        // T99-Inconnu.
        Set<String>[] unknown = param.loadTeachers(dir.resolve("enseignants.xlsx").toFile(), dir.resolve("enseignants-ue.xlsx").toFile());
        assertArrayEquals(new Object[] {Set.of("X"), Set.of("T99-Inconnu")}, unknown);
        // T10 may not supervise
        assertEquals(Set.of(param.getTeacher("T1"), param.getTeacher("T3")), param.getUEs().get("D").getTeachers());
        assertEquals("Prénom1 Nom1", param.getTeacher("T1").getName());
    }

    @Test
    void savedBaseOpensAgainWithItsPlanning() throws Exception {
        Param param = param(dir, true);
        // Every setting changed from here on must survive the save and reopen.
        param.setNbParallelUE(2);
        param.setMinInterval(0.5);
        // The first row is skipped as a header. T2 is unavailable on the start date from 08:00 to
        // 12:00, which covers the day 0 slot at 9:00 checked after reopening.
        param.loadUnavail(xlsx(dir.resolve("indispo.xlsx"), new String[][] {{}, {"", "T2", "", "06/01/2025 08:00", "06/01/2025 12:00"}}).toFile());
        param.getUEs().get("D").setConstraint("2-3");
        search(param, true);
        param.planning.setBlockUE("B", true);
        Path file = dir.resolve("base.xml");
        // as MainFrame.saveParam, then openMenuItem
        try(FileWriter fw = new FileWriter(file.toFile())) {
            // The whole Param, planning included, is written as one XStream document.
            Util.getXStream().toXML(param, fw);
        }
        Param opened = (Param) Util.getXStream().fromXML(file.toFile());
        assertEquals(table(param), table(opened));
        assertEquals(0.5, opened.getMinInterval());
        assertEquals(10, opened.getDays().size());
        assertEquals(2, opened.getNbParallelUE());
        assertEquals(TestData.MONDAY, opened.getStartDate());
        assertTrue(opened.planning.isBlockedUE("B"));
        assertFalse(opened.getTeacher("T2").isAvailable(new Horaire(0, 9, 1)));
        assertEquals(param.getConstraints().keySet(), opened.getConstraints().keySet());
    }

    @Test
    void loadUEFromXlsxAndFromCsv() throws Exception {
        Param param = param(dir, true);
        // Durations written as "1:30", "1h30", "2h", "1.5" and "1" all parse, and an empty one
        // gives 02:00. An empty count keeps the current one (B 30, D 20), while the new M gets 0.
        // The returned set names the new UEs.
        String[][] rows = {{"UE", "Libellé", "Nb", "Durée"}, {"A", "Analyse", "0", "1:30"}, {"B", "Biologie", "", "1h30"},
            {"C", "Chimie", "300", "2h"}, {"D", "Droit", "", "1.5"}, {"N", "Nouvelle", "25", "1"}, {"M", "Mineure", "", ""}};
        assertEquals(Set.of("M", "N"), param.loadUE(xlsx(dir.resolve("ue.xlsx"), rows).toFile()));
        assertEquals(List.of("[A, Analyse, 40, 01:30, , , , , , , Incomplet]", "[B, Biologie, 30, 01:30, , , , , , , Incomplet]",
                "[C, Chimie, 300, 02:00, , , , , , , Incomplet]", "[D, Droit, 20, 01:30, , , , , , , Incomplet]",
                "[M, Mineure, 0, 02:00, , , , , , , Incomplet]", "[N, Nouvelle, 25, 01:00, , , , , , , Incomplet]"), table(param));
        assertEquals(Set.of(param.getUEs().get("B")), param.getConstraints().get(param.getUEs().get("A")));

        // UEs missing from the file leave the base
        Path csv = Files.writeString(dir.resolve("ue.csv"), "UE;Libellé;Nb;Durée\nA;Algèbre;;2:15\nC;Chimie;;\n");
        assertEquals(Set.of(), param.loadUE(csv.toFile()));
        assertEquals(List.of("[A, Algèbre, 40, 02:15, , , , , , , Incomplet]", "[C, Chimie, 300, 02:00, , , , , , , Incomplet]"), table(param));
        // and leave the incompatibilities and the tiers temps of their students
        assertTrue(param.getConstraints().isEmpty());
        // E40 is in A, so A's 2:15 grows by a third: 2.25 × 4/3 = 3.0, shown as 03:00.
        param.loadTiersTemps(Files.writeString(dir.resolve("tt.csv"), "E40\n").toFile());
        assertEquals("[A, Algèbre, 40, 03:00, , , , , , , Incomplet]", table(param).get(0));
    }

    @Test
    void teacherUnavailabilityKeepsThemOutOfTheSearch() throws Exception {
        Param param = param(dir, true);
        // The header row is skipped. T5 is unavailable from 07:00 on 06/01 to 12:00 on 07/01, and
        // T99 matches no teacher.
        Set<String> unknown = param.loadUnavail(xlsx(dir.resolve("indispo.xlsx"), new String[][] {{"N", "Id", "Nom", "Début", "Fin"},
            {"1", "T5", "Nom5", "06/01/2025 07:00", "07/01/2025 12:00"}, {"2", "T99", "Inconnu", "06/01/2025 08:00", "06/01/2025 09:00"}}).toFile());
        assertEquals(Set.of("T99-Inconnu"), unknown);
        // 7 + 29 = 36 hours, which is 12:00 on day 1, so this slot covers the whole
        // unavailability.
        Horaire unavail = new Horaire(0, 7, 29);
        for(boolean prio : new boolean[] {true, false}) {
            // A fresh Planning for each mode keeps the first search's placements out of the
            // second.
            param.planning = new Planning(param);
            search(param, prio);
            for(UE ue : param.getUEs().values()) {
                Creneau c = param.planning.getCreneau(ue);
                // No exam supervised by T5 may overlap the span when T5 is unavailable.
                assertFalse(c.surveillants().contains("T5") && c.horaire().isIntersects(unavail, 0), ue + " " + c.horaire().day());
            }
            // with teacher priority, C waits until all its teachers are free
            assertEquals(prio, creneau(param, "C").surveillants().contains("T5"));
        }
    }

    @Test
    void tiersTempsStudentsMakeTheirUEsLastAThirdMore() throws Exception {
        Param param = param(dir, true);
        param.loadTiersTemps(Files.writeString(dir.resolve("tt.csv"), "E40\n\nE100\n").toFile());
        // E40 is in A and B, E100 in C; a blank line ends the list
        assertEquals(List.of("02:40", "02:40", "02:00", "02:00"), table(param).stream().map(r -> r.split(", ")[3]).toList());
        Path unknown = Files.writeString(dir.resolve("tt2.csv"), "E1\nE999\n");
        // An id absent from the base, E999, makes the loader throw.
        assertThrows(IllegalArgumentException.class, () -> param.loadTiersTemps(unknown.toFile()));
    }

    @Test
    void spinnersChangeWhatTheSearchUses() throws Exception {
        Param param = param(dir, true);
        // D on the second exam day only
        param.getUEs().get("D").setConstraint("2");
        // A single day cannot hold D's day 2 constraint, so there is no solution; with two days
        // there is one.
        param.setNbJour(1);
        assertEquals("Aucune solution trouvée.", search(param, true));
        param.setNbJour(2);
        assertEquals("Une solution a été trouvée !", search(param, true));

        param = param(dir, true);
        // With no minimum interval, A and B, which share students, are placed back to back: the
        // later one starts exactly 2 hours, the duration, after the earlier one.
        param.setMinInterval(0);
        search(param, false);
        Creneau a = creneau(param, "A"), b = creneau(param, "B");
        assertEquals(Math.min(a.horaire().hour(), b.horaire().hour()) + 2, Math.max(a.horaire().hour(), b.horaire().hour()));

        param = param(dir, true);
        // With two UEs allowed in parallel, D shares A's room and time, and the planning still
        // counts as valid.
        param.setNbParallelUE(2);
        search(param, true);
        Creneau d = creneau(param, "D");
        a = creneau(param, "A");
        assertEquals(List.of(d.salle(), d.horaire()), List.of(a.salle(), a.horaire()));
        assertTrue(param.planning.isValid());
    }

    @Test
    void salleXmlBesideTheJarReplacesTheRooms() throws Exception {
        Path jar = dir.resolve("edtexam.jar");
        // The directory the program's compiled classes are loaded from.
        Path classes = Path.of(Param.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try(JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for(Path p : files.filter(Files::isRegularFile).toList()) {
                // Entry names are paths relative to the class root, so each class keeps its
                // package path inside the jar.
                out.putNextEntry(new JarEntry(classes.relativize(p).toString()));
                Files.copy(p, out);
            }
        }
        // One room, with capacity 300, priority 1 and marked active. The test expects a new Param
        // to take its rooms from this file.
        Files.writeString(dir.resolve("salle.xml"), "<list><org.beldelin.edtexam.Salle><name>Amphi A</name><capacity>300</capacity>"
                + "<priority>1</priority><active>true</active></org.beldelin.edtexam.Salle></list>");
        // Param and the program's classes come from the jar, the libraries from the test's class path
        try(java.net.URLClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] {jar.toUri().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // The program's classes are defined by this loader, so Param's code source is the
                // jar. All other classes are delegated to the parent, which shares JUnit, XStream
                // and POI with the test.
                if(!name.startsWith("org.beldelin.")) {
                    return super.loadClass(name, resolve);
                }
                // The lock is taken as ClassLoader.loadClass takes it, and findLoadedClass
                // prevents defining the same class twice.
                synchronized(getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        }) {
            // The Param loaded here is a different class from the test's Param, so it is used
            // through reflection; a cast would throw ClassCastException.
            Object param = loader.loadClass(Param.class.getName()).getConstructor().newInstance();
            assertEquals("[Amphi A[300] - Active]", param.getClass().getMethod("getSalles").invoke(param).toString());
        }
    }
}
