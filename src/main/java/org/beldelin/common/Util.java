package org.beldelin.common;

import java.io.File;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.MapConverter;

/**
 * File choosers and the XStream that writes and reads the program's files.
 */
public class Util {

    /**
     * Asks for a file to open among those ending with one of the extensions, written as
     * ".xlsx|.csv|.txt"; null when cancelled.
     */
    public static File getFile(String exts, String title) {
        JFileChooser chooser = getChooser(exts, title);
        return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /**
     * Asks for a file to save; a name typed with none of the extensions gets the first one. Null
     * when cancelled.
     */
    public static File getFileSave(String exts) {
        JFileChooser chooser = getChooser(exts, "Enregistrer");
        if(chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = chooser.getSelectedFile();
        String[] extensions = exts.split("\\|");
        // Only the typed name is lowercased, so the extensions must be given in lower case.
        // "Plan.XLSX" then matches ".xlsx".
        if(Arrays.stream(extensions).noneMatch(e -> f.getName().toLowerCase().endsWith(e))) {
            // The extension is appended, never substituted: "plan.txt" saved with ".xlsx|.csv"
            // becomes "plan.txt.xlsx".
            return new File(f.getPath() + extensions[0]);
        }
        return f;
    }

    private static JFileChooser getChooser(String exts, String title) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        // FileNameExtensionFilter takes extensions without the dot. ".xlsx|.csv" gives the
        // description ".xlsx, .csv" and the extensions xlsx and csv.
        chooser.setFileFilter(new FileNameExtensionFilter(exts.replace("|", ", "), exts.replace(".", "").split("\\|")));
        return chooser;
    }

    /**
     * The XStream of the base and of salle.xml; it accepts the program's own types besides the
     * standard ones (LocalDate, collections) and commons-lang's ranges.
     */
    public static XStream getXStream() {
        XStream xstream = new XStream();
        // Types outside these patterns are refused when a file is read. "**" takes in subpackages,
        // "*" only the one package.
        xstream.allowTypesByWildcard(new String[] {"org.beldelin.**", "org.apache.commons.lang.math.*"});
        // XStream's own TreeMap converter reaches into java.util, which Java 17 refuses; the
        // program's TreeMaps use the natural order, which a plain map converter rebuilds
        xstream.registerConverter(new MapConverter(xstream.getMapper(), TreeMap.class));
        return xstream;
    }
}
