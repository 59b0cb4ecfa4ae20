package com.zendeno.frontend;

import com.zendeno.session.ConfigStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The main window's tests: the application object and its start task made as FrontendApplication
 * makes them after its licence gate, a temporary home, and a user pressing OK on each message the
 * program shows (collected in {@link #messages}). Needs a display (the build runs the tests under
 * xvfb-run).
 */
abstract class MainWindowTestBase {

    @TempDir
    Path tmp;

    final List<String> messages = new CopyOnWriteArrayList<>();
    private Thread dialogCloser;
    private String oldHome;
    private String oldTestMode;

    @BeforeEach
    void setUp() throws IOException {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display (run under xvfb-run)");
        oldHome = System.getProperty("user.home");
        oldTestMode = System.getProperty(FrontendApplication.TEST_MODE_PROPERTY);
        System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
        System.setProperty(FrontendApplication.TEST_MODE_PROPERTY, "true");
        // A user pressing OK on each message the program shows (the development layout's
        // "not intended for the platform" warning, then the file's message).
        dialogCloser = new Thread(this::closeMessages, "test-dialog-closer");
        dialogCloser.setDaemon(true);
        dialogCloser.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (dialogCloser != null) {
            dialogCloser.interrupt();
        }
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        restore("user.home", oldHome);
        restore(FrontendApplication.TEST_MODE_PROPERTY, oldTestMode);
    }

    /**
     * FrontendApplication.main's instance and startApplication's FrontendStartTask (paths, error
     * log, look and feel); the licence check that follows in startApplication is not called here.
     */
    FrontendApplication startAsTheProgramDoes() throws Exception {
        if (FrontendApplication.getInstance() == null) {
            Constructor<FrontendApplication> constructor = FrontendApplication.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            FrontendApplication.INSTANCE = constructor.newInstance();
            PrintStream err = System.err;
            try {
                SwingUtilities.invokeAndWait(new FrontendStartTask(FrontendApplication.INSTANCE));
            } finally {
                // the development layout sends System.err to a log file in java.io.tmpdir
                System.setErr(err);
            }
        }
        File installDir = FrontendApplication.getInstance().getInstallDir();
        if (!new File(installDir, "../config").isDirectory() && !new File(installDir, "../../config").isDirectory()) {
            // ConfigStore reads <install>/../config; give it one when the build has none
            File install = Files.createDirectories(tmp.resolve("install/classes")).toFile();
            Files.createDirectories(tmp.resolve("install/config"));
            ConfigStore.setConfigDirectory(install);
        }
        return FrontendApplication.getInstance();
    }

    private void closeMessages() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) {
                    JOptionPane pane = findOptionPane(dialog.getContentPane());
                    if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                        messages.add(String.valueOf(pane.getMessage()));
                        SwingUtilities.invokeLater(() -> {
                            pane.setValue(JOptionPane.OK_OPTION);
                            dialog.setVisible(false);
                        });
                    }
                }
            }
        }
    }

    private static JOptionPane findOptionPane(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JOptionPane pane) {
                return pane;
            }
            if (component instanceof Container child) {
                JOptionPane pane = findOptionPane(child);
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
