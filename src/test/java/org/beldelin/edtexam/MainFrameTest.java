/*
 * Drives the real main window through its Swing components. Each test starts the program through
 * MainFrame.main and waits for the new MainFrame to show. It then injects a test base into the
 * private param field and calls reloadPlanning by reflection. After that it clicks menu items and
 * buttons and reads the tables and dialogs that appear. The helpers find components by walking the
 * container tree and find windows by polling. A click that returns runs through invokeAndWait; a
 * click that opens a modal dialog runs through invokeLater, because a modal dialog would block the
 * calling thread. After each test the frame and every other window are disposed.
 */
package org.beldelin.edtexam;

import static org.beldelin.edtexam.TestData.creneau;
import static org.beldelin.edtexam.TestData.param;
import static org.beldelin.edtexam.TestData.search;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableModel;

import org.beldelin.common.param.ParamEditorDialog;
import org.beldelin.common.swing.MultipleSelectionPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window started as the program starts it, with a base put in as Ouvrir BD puts it;
 * menus and buttons are clicked, and the dialogs they open are answered.
 */
class MainFrameTest {
    @TempDir
    Path dir;
    MainFrame frame;
    Param param;

    @BeforeEach
    void start() throws Exception {
        // Windows left from earlier tests are remembered here, so that waitFor returns only the
        // frame this start creates.
        Set<Window> before = Set.of(Window.getWindows());
        MainFrame.main(new String[0]);
        frame = (MainFrame) waitFor(w -> w instanceof MainFrame && !before.contains(w));
        param = param(dir, true);
        // The base goes straight into the private field, and the planning is rebuilt from it, with
        // no file dialog involved.
        var field = MainFrame.class.getDeclaredField("param");
        field.setAccessible(true);
        field.set(frame, param);
        var reload = MainFrame.class.getDeclaredMethod("reloadPlanning");
        reload.setAccessible(true);
        reload.invoke(frame);
    }

    @AfterEach
    void close() {
        frame.dispose();
        closeDialogs();
    }

    private void closeDialogs() {
        // Dialogs left open by a failed assertion are disposed too. Since waitFor only accepts
        // showing windows, the next test cannot pick them up.
        for(Window w : Window.getWindows()) {
            if(w != frame) {
                w.dispose();
            }
        }
    }

    @Test
    void startShowsTheMainWindow() throws Exception {
        assertTrue(frame.getTitle().startsWith("Emploi du temps - Examens - "));
        // The test base holds four UEs, A to D, with one row each.
        assertEquals(4, table(frame).getRowCount());
        // no base created or opened
        assertEquals("Aucune base ouverte", message(menuItem("Enregistrer BD")));
        assertEquals("Aucune base ouverte", message(button(frame, "Agenda")));
    }

    @Test
    void sallesAreReplacedOnOkOnly() throws Exception {
        Window dlg = open(menuItem("Salles"), ParamEditorDialog.class);
        TableModel salles = table(dlg).getModel();
        // Column 3 of the rooms table is the active flag, and row 0 is the first room. Cancel must
        // leave the base's room unchanged.
        salles.setValueAt(false, 0, 3);
        click(dlg, "Annuler");
        assertTrue(param.getSalle("Donzelot").isActive());

        dlg = open(menuItem("Salles"), ParamEditorDialog.class);
        salles = table(dlg).getModel();
        assertEquals("Priorité d'utilisation d'une salle.\n1 pour une salle prioritaire et 100 pour une salle à éviter\n0 pour une affectation manuelle.",
                ((org.beldelin.common.param.ReflectObject) salles).getComment(2));
        // Donzelot inactive, Petit for 300, GrandAmphi for manual use only
        salles.setValueAt(false, 0, 3);
        // Row 1's capacity becomes 300, and row 2's priority becomes 0, which the column comment
        // describes as manual assignment only.
        salles.setValueAt(300, 1, 1);
        salles.setValueAt(0, 2, 2);
        click(dlg, "OK");
        assertEquals("[Donzelot[150] - Inactive, Petit[300] - Active, GrandAmphi[200] - Active]", param.getSalles().subList(0, 3).toString());
        search(param, true);
        // With the first room inactive and the third kept for manual use, C's students are placed
        // in the room that now holds 300.
        assertEquals(List.of("Petit"), creneau(param, "C").salles());
        for(UE ue : param.getUEs().values()) {
            assertFalse(Set.of("Donzelot", "GrandAmphi").contains(param.planning.getCreneau(ue).salle()));
        }
    }

    @Test
    void horairesAreReplacedOnOk() throws Exception {
        Window dlg = open(menuItem("Horaires"), ParamEditorDialog.class);
        // Column 1 of the first horaire row is its start hour in decimal hours, so 7.5 is 7:30.
        table(dlg).getModel().setValueAt(7.5, 0, 1);
        click(dlg, "OK");
        search(param, true);
        assertEquals(7.5, creneau(param, "C").horaire().hour());
    }

    @Test
    void constraintStudentAndTeacherViews() throws Exception {
        // With nothing selected, the table lists each UE with its conflicting UEs, in both
        // directions.
        select();
        click(frame, "Contraintes UE");
        assertEquals("[[A, [B]], [B, [A]]]", rows(table(waitFor(w -> w instanceof ParamEditorDialog))).toString());
        // With one UE selected, its conflicts appear in a message instead of a table.
        select("A");
        assertEquals("[B]", message(button(frame, "Contraintes UE")));
        select("C", "D");
        assertEquals("Aucune contrainte", message(button(frame, "Contraintes UE")));
        closeDialogs();

        select();
        click(frame, "UE-Etudiant");
        assertEquals(4, table(waitFor(w -> w instanceof ParamEditorDialog)).getRowCount());
        closeDialogs();
        select("A");
        click(frame, "UE-Etudiant");
        JTable students = table(waitFor(w -> w instanceof ParamEditorDialog));
        // Each row is turned into strings by rows(), except sets, so the last column reads "false"
        // as text.
        assertEquals(List.of("E1", "Prénom1", "Nom1", Set.of("A"), "false"), rows(students).stream().filter(r -> r.get(0).equals("E1")).findFirst().get());
        assertEquals(40, students.getRowCount());
        assertFalse(students.isCellEditable(0, 1));
        closeDialogs();
        select("A", "B");
        click(frame, "UE-Etudiant");
        // With A and B selected, only students enrolled in both appear.
        assertEquals(Set.of("E36", "E37", "E38", "E39", "E40"),
                Set.copyOf(rows(table(waitFor(w -> w instanceof ParamEditorDialog))).stream().map(r -> r.get(0)).toList()));
        closeDialogs();
        select("A", "C");
        // A and C share no student, so a message appears instead of the table.
        assertEquals("Aucun étudiant en commun", message(button(frame, "UE-Etudiant")));

        select("D");
        click(frame, "Enseignants");
        assertEquals(Set.of("T1", "T3"), Set.copyOf(rows(table(waitFor(w -> w instanceof ParamEditorDialog))).stream().map(r -> r.get(0)).toList()));
    }

    @Test
    void surveillantsButtonMovesTeachersOnOk() throws Exception {
        // The search runs first so that A has surveillants to move.
        search(param, true);
        select("A");
        Window dlg = open(button(frame, "Surveillants"), JOptionPane.class);
        // The second JList, in component order, holds A's two assigned surveillants. Moving one
        // and then pressing Cancel must leave A with T1 and T2.
        List<JList> lists = find(dlg, JList.class);
        assertEquals(2, lists.get(1).getModel().getSize());
        lists.get(1).setSelectedIndex(1);
        click(dlg, "<");
        click(dlg, UIManager.getString("OptionPane.cancelButtonText"));
        assertEquals(List.of("T1", "T2"), creneau(param, "A").surveillants());

        dlg = open(button(frame, "Surveillants"), JOptionPane.class);
        lists = find(dlg, JList.class);
        // Whatever these moves shuffle, the panel must end with only T1 selected. OK then stores
        // T1 as A's single surveillant, and the main table's column 9 shows that name.
        lists.get(1).setSelectedIndex(0);
        click(dlg, "<");
        lists.get(0).setSelectedIndex(0);
        click(dlg, ">");
        lists.get(1).setSelectedIndex(0);
        click(dlg, "<");
        assertEquals("[T1 - Prénom1 Nom1]", find(dlg, MultipleSelectionPanel.class).get(0).getSelectedItems().toString());
        click(dlg, "OK");
        assertEquals(List.of("T1"), creneau(param, "A").surveillants());
        assertEquals("Prénom1 Nom1", table(frame).getValueAt(select("A"), 9));
    }

    // Selects the rows of these UEs in the main table, and gives the last one's row
    private int select(String... ues) {
        JTable table = table(frame);
        // Clearing first stops rows selected by an earlier call from staying selected.
        table.clearSelection();
        int row = -1;
        for(String ue : ues) {
            // Scans column 0 from the top. A code that is absent runs past the last row and makes
            // getValueAt throw. With no codes at all, the method returns -1.
            for(row = 0; !table.getValueAt(row, 0).equals(ue); row++) {
            }
            table.addRowSelectionInterval(row, row);
        }
        return row;
    }

    private AbstractButton menuItem(String text) {
        // Each top-level menu bar component is cast to JMenu and each of its items to
        // AbstractButton, so a separator in a menu would throw ClassCastException.
        for(Component c : frame.getJMenuBar().getComponents()) {
            for(Component item : ((JMenu) c).getMenuComponents()) {
                if(((AbstractButton) item).getText().equals(text)) {
                    return (AbstractButton) item;
                }
            }
        }
        throw new AssertionError(text);
    }

    private static AbstractButton button(Container c, String text) {
        // orElseThrow fails the test when no button in the container has this text.
        return find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    // Clicks on the event thread, as a user does, and waits until what the click does is done
    private static void click(Container c, String text) throws Exception {
        SwingUtilities.invokeAndWait(button(c, text)::doClick);
        // The empty task is queued behind anything the click itself queued, so once it has run,
        // those events have run as well.
        SwingUtilities.invokeAndWait(() -> {});
    }

    // Clicks without waiting, for a modal dialog, and gives the window that holds the type
    private static Window open(AbstractButton b, Class<?> type) throws InterruptedException {
        // invokeAndWait would not return until the modal dialog closed.
        SwingUtilities.invokeLater(b::doClick);
        // A JOptionPane sits inside a JDialog, so a window also matches when it contains the
        // wanted type.
        return waitFor(w -> type.isInstance(w) || !find(w, type).isEmpty());
    }

    // The text of the message the button shows, which is then closed
    private static String message(AbstractButton b) throws Exception {
        Window dlg = open(b, JOptionPane.class);
        String text = find(dlg, JOptionPane.class).get(0).getMessage().toString();
        click(dlg, "OK");
        return text;
    }

    private static Window waitFor(Predicate<Window> p) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, which gives the window about 10 seconds to appear.
        for(int i = 0; i < 200; i++) {
            for(Window w : Window.getWindows()) {
                // isShowing skips windows that are disposed or hidden.
                if(w.isShowing() && p.test(w)) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window");
    }

    private static JTable table(Container c) {
        // Takes the first JTable in depth-first order.
        return find(c, JTable.class).get(0);
    }

    private static List<List<Object>> rows(JTable table) {
        List<List<Object>> rows = new ArrayList<>();
        for(int row = 0; row < table.getRowCount(); row++) {
            List<Object> cells = new ArrayList<>();
            for(int col = 0; col < table.getColumnCount(); col++) {
                // Sets are copied so they compare equal to Set.of values. Every other cell goes
                // through String.valueOf, so a null cell reads as "null".
                cells.add(table.getValueAt(row, col) instanceof Set<?> s ? Set.copyOf(s) : String.valueOf(table.getValueAt(row, col)));
            }
            rows.add(cells);
        }
        return rows;
    }

    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The search is depth-first, with each child checked before its own children, so matches
        // are found at any depth.
        for(Component child : c.getComponents()) {
            if(type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if(child instanceof Container container) {
                found.addAll(find(container, type));
            }
        }
        return found;
    }
}
