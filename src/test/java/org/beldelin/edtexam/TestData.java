/*
 * Builds a throwaway data set for tests. It writes a student CSV into the given directory and,
 * optionally, two teacher spreadsheets, then loads them into a fresh Param. The other helpers
 * replay what the main window does on that Param. The search helper writes placements into
 * param.planning, and the table and creneau helpers read them back, so a test calls param first,
 * then search, then table or creneau.
 */
package org.beldelin.edtexam;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.table.TableModel;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A small base, made the way Nouvelle BD makes it, and the main window's search loop. UEs: A (40
 * students), B (30, five of them also in A), C (250, more than any usable room), D (20); the
 * teachers T1 to T9 may supervise, T10 may not.
 */
class TestData {
    static final LocalDate MONDAY = LocalDate.of(2025, 1, 6);

    static Param param(Path dir, boolean withTeachers) throws IOException {
        StringBuilder csv = new StringBuilder();
        addStudents(csv, "A", 1, 40);
        // Each range is inclusive, giving last − first + 1 students. B starts at E36, so E36 to
        // E40 are the five students it shares with A.
        addStudents(csv, "B", 36, 65);
        addStudents(csv, "C", 100, 349);
        addStudents(csv, "D", 400, 419);
        Path students = Files.writeString(dir.resolve("etudiants.csv"), csv);
        // as MainFrame does with the spinners' defaults
        Param param = new Param(MONDAY, 10, 29 / 60.0, 1);
        param.loadStudents(students.toFile());
        if(withTeachers) {
            String[][] teachers = new String[11][];
            teachers[0] = new String[] {"Id", "Prénom", "Nom", "Statut"};
            for(int i = 1; i <= 10; i++) {
                // Row 0 is the header, and rows 1 to 10 give T1 to T10. Only T10 gets a status
                // other than MCF.
                teachers[i] = new String[] {"T" + i, "Prénom" + i, "Nom" + i, i < 10 ? "MCF" : "VAC"};
            }
            // The UE sheet keeps the UE code in the first column and the teacher id in the fourth,
            // with two blank columns between. Its last row names a UE X and a teacher T99 that
            // appear in neither the student file nor the teacher sheet.
            param.loadTeachers(xlsx(dir.resolve("enseignants.xlsx"), teachers).toFile(), xlsx(dir.resolve("enseignants-ue.xlsx"), new String[][] {
                {"UE", "", "", "Id", "Nom"},
                {"A", "", "", "T1", "Nom1"}, {"A", "", "", "T2", "Nom2"},
                {"B", "", "", "T3", "Nom3"}, {"B", "", "", "T4", "Nom4"},
                {"C", "", "", "T5", "Nom5"}, {"C", "", "", "T6", "Nom6"}, {"C", "", "", "T7", "Nom7"},
                {"C", "", "", "T8", "Nom8"}, {"C", "", "", "T9", "Nom9"},
                {"D", "", "", "T1", "Nom1"}, {"D", "", "", "T3", "Nom3"}, {"D", "", "", "T10", "Nom10"},
                {"X", "", "", "T99", "Inconnu"}}).toFile());
        }
        return param;
    }

    private static void addStudents(StringBuilder csv, String ue, int first, int last) {
        for(int i = first; i <= last; i++) {
            // Each line is id;first name;name;UE, with no header line. For example, first=36 and
            // ue=B gives E36;Prénom36;Nom36;B.
            csv.append("E").append(i).append(";Prénom").append(i).append(";Nom").append(i).append(";").append(ue).append("\n");
        }
    }

    static Path xlsx(Path file, String[][] rows) throws IOException {
        // Try-with-resources closes both the workbook and the output stream, even if writing
        // throws. Every cell goes onto the single created sheet as a string.
        try(XSSFWorkbook wk = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = wk.createSheet();
            for(int i = 0; i < rows.length; i++) {
                XSSFRow row = sheet.createRow(i);
                for(int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            wk.write(out);
        }
        // The path is returned unchanged, so callers can chain toFile() straight onto the call.
        return file;
    }

    /** MainFrame's "Chercher solution": places what is incomplete and gives the message shown. */
    static String search(Param param, boolean prioTeacher) {
        Planning planning = param.planning;
        // Only slots flagged INCOMPLET or NB_SURV whose UE is not blocked are revisited. The
        // TreeSet drops a UE reported more than once and fixes the order UEs are tried in, which
        // matters because each placement changes what later searches can use.
        TreeSet<UE> ueList = new TreeSet<>(planning.checkError(Set.of(Planning.State.INCOMPLET, Planning.State.NB_SURV)).allValues()
                .stream().filter(c -> !planning.isBlockedUE(c.ue().code())).map(Creneau::ue).toList());
        for(UE ue : ueList) {
            Creneau c = planning.getCreneau(ue);
            // The first search keeps the current room and time when a slot exists. If it finds
            // nothing, the next search drops both constraints, and a UE with no result at all
            // keeps its old slot.
            c = planning.findCreneau(ue, c != null ? param.getSalle(c.salle()) : null, c != null ? c.horaire() : null, prioTeacher);
            if(c == null) {
                c = planning.findCreneau(ue, null, null, prioTeacher);
            }
            if(c != null) {
                planning.setCreneau(c);
            }
        }
        // A valid complete planning gives full success, a complete but invalid one gives partial
        // success, and anything else gives failure.
        return planning.isValidComplete() ? "Une solution a été trouvée !"
                : planning.isComplete() ? "Une solution partielle a été trouvée." : "Aucune solution trouvée.";
    }

    /** The main window's table as it shows, a line per UE in code order. */
    static List<String> table(Param param) {
        TableModel model = param.planning.getTableModel();
        List<String> rows = new ArrayList<>();
        for(int row = 0; row < model.getRowCount(); row++) {
            List<String> cells = new ArrayList<>();
            for(int col = 0; col < model.getColumnCount(); col++) {
                // Null cells become empty strings, and List.toString then joins each row's cells
                // as [a, b, c].
                cells.add(Objects.toString(model.getValueAt(row, col), ""));
            }
            rows.add(cells.toString());
        }
        // Rows are sorted as plain strings, so the result does not depend on the model's row
        // order.
        rows.sort(null);
        return rows;
    }

    static Creneau creneau(Param param, String ue) {
        // Looks the UE up by its code, then returns the slot the planning currently holds for it.
        return param.planning.getCreneau(param.getUEs().get(ue));
    }
}
