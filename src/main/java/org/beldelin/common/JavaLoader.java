package org.beldelin.common;

import java.io.File;
import java.net.URISyntaxException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the program's window and tells what the running jar holds.
 */
public class JavaLoader {

    /**
     * Creates the frame on the Swing event thread and shows it, centred on the screen.
     * @param pack sizes the frame to its content first
     * @param extendedState the frame state, as JFrame.setExtendedState takes it
     */
    public static void launchGUI(Class<? extends JFrame> frameClass, boolean pack, int extendedState) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame;
            try {
                // The frame class needs a no-argument constructor that reflection can reach. Any
                // failure is rethrown on the event thread, not in the caller.
                frame = frameClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex);
            }
            if(pack) {
                frame.pack();
            }
            // This comes after pack so that the frame is centred at its packed size. With pack
            // false it is centred at the size its constructor set.
            frame.setLocationRelativeTo(null);
            frame.setExtendedState(extendedState);
            frame.setVisible(true);
        });
    }

    // Version écrite dans le manifeste du jar (Implementation-Version), null hors d'un jar
    public static String getVersion(Class<?> c) {
        return c.getPackage().getImplementationVersion();
    }

    // Le jar d'où la classe est chargée, ou null si elle ne vient pas d'un jar
    public static File getJarFile(Class<?> c) {
        try {
            File f = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A directory here means the class was loaded from a folder of classes, not from a
            // jar.
            return f.isFile() ? f : null;
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }
}
