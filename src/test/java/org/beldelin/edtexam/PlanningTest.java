/*
 * Runs the planning search on the small base TestData builds and checks what a user sees of the
 * result: the result messages, the placed rooms, times and surveillants, the error states and
 * their removal, the editable table, and the files it exports and reads back. Each test builds a
 * fresh Param in its own temporary directory, so no planning carries over from one test to
 * another.
 */
package org.beldelin.edtexam;

import static org.beldelin.edtexam.TestData.creneau;
import static org.beldelin.edtexam.TestData.param;
import static org.beldelin.edtexam.TestData.search;
import static org.beldelin.edtexam.TestData.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlanningTest {
    @TempDir
    Path dir;

    @Test
    void searchPlacesEveryUEWithAndWithoutTeacherPriority() throws Exception {
        // Both search modes must reach the same key facts.
        for(boolean prio : new boolean[] {true, false}) {
            Param param = param(dir, true);
            // D is held to exam day 3, which its Horaire stores as day 2.
            param.getUEs().get("D").setConstraint("3");
            assertEquals("Une solution a été trouvée !", search(param, prio));
            Creneau a = creneau(param, "A"), b = creneau(param, "B"), c = creneau(param, "C"), d = creneau(param, "D");
            // A and B share students
            assertFalse(a.horaire().isIntersects(b.horaire(), param.getMinInterval()));
            assertEquals(2, d.horaire().day());
            // C's 250 students take two rooms, in this order.
            assertEquals(List.of("GrandAmphi", "Cloche"), c.salles());
            assertEquals(Set.of("T5", "T6", "T7", "T8", "T9"), Set.copyOf(c.surveillants()));
            assertEquals(Set.of("T1", "T3"), Set.copyOf(d.surveillants()));
        }
    }

    @Test
    void searchSaysWhenTheSolutionIsPartialOrNotFound() throws Exception {
        // without teachers no exam has its surveillants
        assertEquals("Une solution partielle a été trouvée.", search(param(dir, false), true));
        Param param = param(dir, true);
        // day 6 is a Saturday
        param.getUEs().get("D").setConstraint("6");
        assertEquals("Aucune solution trouvée.", search(param, true));
        // An unplaced UE keeps a null horaire.
        assertNull(creneau(param, "D").horaire());
    }

    @Test
    void checkRemoveErrorsClearAllAndBlockedUE() throws Exception {
        Param param = param(dir, true);
        search(param, true);
        Planning planning = param.planning;
        Creneau a = creneau(param, "A");
        // B at A's time: they share students
        planning.setCreneau(new Creneau(a.ue(), "Petit", creneau(param, "B").horaire(), a.surveillants()));
        assertEquals(Set.of(Planning.State.HORAIRE), planning.checkError(Planning.ERRORS).keySet());
        // The one error kind lists two creneaux, A's and B's.
        assertEquals(2, planning.checkError(Planning.ERRORS).get(Planning.State.HORAIRE).size());
        // With A blocked, removing the errors clears only B's side: B loses its time, while A
        // keeps its room and time.
        planning.setBlockUE("A", true);
        assertTrue(planning.removeErr());
        assertNull(creneau(param, "B").horaire());
        assertEquals("Petit", creneau(param, "A").salle());
        assertNotEquals(null, creneau(param, "A").horaire());
        // the search leaves the blocked UE alone, even incomplete
        creneau(param, "A").removeHoraire();
        // The search does not touch blocked A, so A stays incomplete and the result reads as no
        // solution, while B gets a time again.
        assertEquals("Aucune solution trouvée.", search(param, true));
        assertNull(creneau(param, "A").horaire());
        assertNotEquals(null, creneau(param, "B").horaire());

        // a copy is cleared alone
        new Planning(planning).removeAll();
        // C in the original planning keeps its time after the copy is cleared.
        assertNotEquals(null, creneau(param, "C").horaire());
        // removeAll leaves blocked A in place, so A keeps Petit while C loses its time, rooms and
        // surveillants.
        planning.removeAll();
        assertEquals("Petit", creneau(param, "A").salle());
        assertNull(creneau(param, "C").horaire());
        assertTrue(creneau(param, "C").salles().isEmpty());
        assertTrue(creneau(param, "C").surveillants().isEmpty());

        JTable table = new JTable(planning.getTableModel());
        for(int row = 0; row < table.getRowCount(); row++) {
            // Only the blocked UE's row is painted in the brighter grey.
            Color background = planning.getCellRenderer().getTableCellRendererComponent(table, "", false, false, row, 1).getBackground();
            assertEquals(table.getValueAt(row, 0).equals("A"), background.equals(Color.GRAY.brighter()));
        }
    }

    @Test
    void editingTheTableCells() throws Exception {
        Param param = param(dir, true);
        // A has a tiers-temps student: the duration shown and typed includes the extra third
        param.loadTiersTemps(Files.writeString(dir.resolve("tt.csv"), "E1\n").toFile());
        search(param, true);
        TableModel model = param.planning.getTableModel();
        int row = 0;
        // Finds A's row rather than assuming the table's order.
        while(!model.getValueAt(row, 0).equals("A")) {
            row++;
        }
        model.setValueAt("Analyse", row, 1);
        model.setValueAt(45, row, 2);
        model.setValueAt("08/01", row, 4);
        model.setValueAt("14:00", row, 5);
        model.setValueAt("1:30", row, 3);
        // Column 7 takes comma-separated rooms, and the unknown Inconnue is dropped. The 1:30
        // typed after the start time gives an end of 14:00 + 1:30 = 15:30.
        model.setValueAt("Petit, K1, Inconnue", row, 7);
        assertEquals("[A, Analyse, 45, 01:30, 08/01, 14:00, 15:30, Petit,K1, null, Prénom1 Nom1,Prénom2 Nom2, Surveillant insuffisant]", rowOf(model, row));
        model.setValueAt("Petit", row, 7);
        // Typing 1 in column 8 makes the state column read Mauvais jour.
        model.setValueAt("1", row, 8);
        assertEquals("Mauvais jour", model.getValueAt(row, 10));
        // Clearing the start time also clears the end in column 6 and returns the state to
        // Incomplet.
        model.setValueAt("", row, 5);
        assertNull(model.getValueAt(row, 6));
        assertEquals("Incomplet", model.getValueAt(row, 10));
        model.setValueAt("", row, 7);
        // Clearing the rooms takes A out of Petit's list of creneaux.
        assertFalse(param.planning.getCreneaux("Petit").contains(creneau(param, "A")));
    }

    private static String rowOf(TableModel model, int row) {
        return List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10).stream().map(col -> model.getValueAt(row, col)).toList().toString();
    }

    @Test
    void exportedPlanningLoadsBackToTheSameTable() throws Exception {
        Param param = param(dir, true);
        param.loadTiersTemps(Files.writeString(dir.resolve("tt.csv"), "E1\n").toFile());
        search(param, true);
        List<String> before = table(param);
        File f = dir.resolve("planning.csv").toFile();
        param.planning.export(f);
        param.planning.removeAll();
        // The export, clear and reload cycle must restore every row, the tiers-temps duration
        // included.
        param.planning.load(f);
        assertEquals(before, table(param));
    }

    @Test
    void agendaShowsEachDayRoomsTimesAndNames() throws Exception {
        Param param = param(dir, true);
        search(param, true);
        // an exam whose time was cleared stays in its room and is left out
        param.planning.getCreneau(param.getUEs().get("B")).removeHoraire();
        File f = dir.resolve("agenda.html").toFile();
        param.planning.exportAgendaHTML(f);
        String html = Files.readString(f.toPath());
        // One h1 heading per day; splitting yields one more piece than there are headings.
        assertEquals(10, html.split("<h1>").length - 1);
        assertTrue(html.contains("<h1>2025-01-06</h1>"));
        // C's 2 hours span colspan=4 of the half-hour columns.
        assertTrue(html.contains("<tr><td>GrandAmphi</td><td style=\"background-color:#ccc\" colspan=4>C -  - 02:00 - 250 - "));
        assertFalse(html.contains(">B - "));
    }

    @Test
    void exportAgendaAsXlsxAndAsOneCsvPerDay() throws Exception {
        Param param = param(dir, true);
        search(param, true);
        // A then D back to back in one room: each merged over its own four half-hour columns; B,
        // of a single column, is not merged
        param.setMinInterval(0);
        // Column 1 is 08:00, so A from 8:30 to 10:30 covers columns 2 to 5, and D from 10:30 to
        // 12:30 covers columns 6 to 9. B's half hour fills only column 10.
        param.planning.setCreneau(new Creneau(param.getUEs().get("A"), "Petit", new Horaire(0, 8.5, 2)));
        param.planning.setCreneau(new Creneau(param.getUEs().get("D"), "Petit", new Horaire(0, 10.5, 2)));
        param.planning.setCreneau(new Creneau(param.getUEs().get("B"), "Petit", new Horaire(0, 12.5, 0.5)));
        File xlsx = dir.resolve("agenda.xlsx").toFile();
        param.planning.exportAgendaXLS(xlsx);
        try(XSSFWorkbook wk = new XSSFWorkbook(new FileInputStream(xlsx))) {
            // One sheet per day, named by its date.
            assertEquals(10, wk.getNumberOfSheets());
            XSSFSheet sheet = wk.getSheet("2025-01-06");
            // Row 1 holds the times and column 0 the room names. A cell starts with the UE code,
            // then a newline and the surveillant names.
            assertEquals("08:00", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("Cloche", sheet.getRow(2).getCell(0).getStringCellValue());
            assertTrue(sheet.getRow(2).getCell(1).getStringCellValue().startsWith("C - \nPrénom"));
            // Keeps only the merged regions in Petit's row, written as the first letter of the
            // cell text and the first and last columns.
            List<String> petit = sheet.getMergedRegions().stream().filter(r -> sheet.getRow(r.getFirstRow()).getCell(0).getStringCellValue().equals("Petit"))
                    .map(r -> sheet.getRow(r.getFirstRow()).getCell(r.getFirstColumn()).getStringCellValue().charAt(0) + " " + r.getFirstColumn() + "-" + r.getLastColumn()).sorted().toList();
            assertEquals(List.of("A 2-5", "D 6-9"), petit);
        }
        param.planning.exportAgenda(dir.resolve("agenda.csv").toFile());
        // The agenda file name is extended with each day's date, giving one CSV per day.
        List<String> day = Files.readAllLines(dir.resolve("agenda-2025-01-06.csv"));
        assertEquals("\"2025-01-06\"", day.get(0));
        // The cell where C's slot starts holds its text, and the following half-hour cells repeat
        // the code C.
        assertTrue(day.stream().anyMatch(l -> l.startsWith("\"GrandAmphi\";\"C -  - ") && l.contains("\";\"C\";\"C\";\"C\";")));
        assertTrue(Files.exists(dir.resolve("agenda-2025-01-17.csv")));
    }

    @Test
    void exportSurveillanceListsEachTeachersExams() throws Exception {
        Param param = param(dir, true);
        search(param, true);
        Creneau d = creneau(param, "D");
        File f = dir.resolve("surveillance.csv").toFile();
        param.planning.exportSurveillance(f);
        List<String> lines = Files.readAllLines(f.toPath());
        assertEquals("\"Enseignant\";\"Jour\";\"Horaire\";\"Salle\";\"UE\";\"Libellé\"", lines.get(0));
        // D's end is its start plus its 2-hour duration.
        String time = Horaire.hour2string(d.horaire().hour()) + "-" + Horaire.hour2string(d.horaire().hour() + 2);
        assertTrue(lines.contains("\"T3 - Prénom3 Nom3\";\"" + param.getDate(d.horaire().day()) + "\";\"" + time + "\";\"" + d.salle() + "\";\"D\";\"\""));
        // C's two rooms are written as a list.
        assertTrue(lines.contains("\"T5 - Prénom5 Nom5\";\"2025-01-06\";\"08:00-10:00\";\"[GrandAmphi, Cloche]\";\"C\";\"\""));
        // A header, then one line per surveillant per exam: two each for A, B and D, and five for
        // C.
        assertEquals(1 + 2 + 2 + 5 + 2, lines.size());
    }

    @Test
    void horairesIntersectWithinTheMinimumInterval() {
        // From 9:00 to 11:00 on day 0.
        Horaire nine = new Horaire(0, 9, 2);
        assertTrue(nine.isIntersects(new Horaire(0, 10, 2), 0));
        // Slots that only touch at 11:00 do not intersect when no interval is required, in either
        // order.
        assertFalse(nine.isIntersects(new Horaire(0, 11, 2), 0));
        assertFalse(new Horaire(0, 11, 2).isIntersects(nine, 0));
        // A 0.49-hour interval makes a touching slot count: 11 < 11 + 0.49.
        assertTrue(nine.isIntersects(new Horaire(0, 11, 2), 0.49));
        // A slot starting at 11.5 is clear, since 11.5 is not below 9 + 2 + 0.49 = 11.49.
        assertFalse(nine.isIntersects(new Horaire(0, 11.5, 2), 0.49));
        // With 0.6 the same pair intersects, since 11.5 < 11.6, whichever slot is the receiver.
        assertTrue(new Horaire(0, 11.5, 2).isIntersects(nine, 0.6));
        // The next day's 9:00 is hour 33, far past 11.49.
        assertFalse(nine.isIntersects(new Horaire(1, 9, 2), 0.49));
        assertFalse(nine.isIntersects(null, 0.49));
        assertEquals(1.5, Horaire.string2hour("1:30"));
        // 2 × 4/3 hours is 160 minutes, which is 02:40.
        assertEquals("02:40", Horaire.hour2string(2 * 4 / 3.0));
    }
}
