/*
 * Shows a child process as a terminal window. Two reader threads copy its stdout and stderr into a
 * ConsoleBuffer, and the text field writes each entered line to its stdin. Each append starts a
 * one-shot 50 ms timer if one is not already running, so a burst of output leads to one
 * contentChanged call on the panel. Closing the window disconnects through the main window's
 * session controller. processExited disables the interrupt action and drops the process.
 */
package com.zendeno.frontend.console;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.WindowManager;
import com.zendeno.model.FilterSettings;
import com.zendeno.launch.SessionType;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.KeyBindings;
import com.sylanex.widgets.WindowPlacer;
import com.sylanex.common.widgets.scroll.ScrollPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class ConsoleFrame extends BaseWindow implements ActionListener {
    private static final Icon copyIcon = GuiHelper.loadIcon("copy_16.png");
    private static final Icon stopIcon = GuiHelper.loadIcon("stop_16.png");
    private static final ImageIcon terminalIcon = GuiHelper.loadIcon("terminal_16.png");
    private static final ImageIcon terminalLargeIcon = GuiHelper.loadIcon("terminal_32.png");

    /**
     * One instance is shared by all console windows. getCascade returns it, and disposeIoLock
     * resets it.
     */
    private static BaseFrame.WindowCascade ioLock = new BaseFrame.WindowCascade();

    private ScrollPanel terminalPane;
    private ConsoleBuffer consoleBuffer;
    private JTextField inputField;
    private ConsoleAction copyAction;
    private ConsoleAction interruptAction;
    private ConsoleAction closeAction;

    private Process process;

    private MainWindow frame;
    private int columns;
    private int rows;
    /**
     * Set after a stream error. The readers then exit, and typed input is no longer written to
     * stdin.
     */
    private boolean streamsClosed = false;
    private InputStream stdout;
    private InputStream stderr;
    private OutputStream stdin;
    private PrintWriter stdinWriter;
    private StreamReader stdoutReader;
    private StreamReader stderrReader;
    private Timer flushTimer;
    private TextLayout metricsLayout;

    public static void disposeIoLock() {
        ioLock.reset();
    }

    public ConsoleFrame(String title, Process process, MainWindow frame, int maxLines, int columns, int rows) {
        this.process = process;
        this.frame = frame;
        this.columns = columns;
        this.rows = rows;
        setWindowTitle(title);

        this.stdout = process.getInputStream();
        this.stderr = process.getErrorStream();
        this.stdin = process.getOutputStream();
        this.stdinWriter = new PrintWriter(stdin);

        initTerminal(maxLines);
        createActions();
        createMenuBar();
        layoutComponents();

        // setupKeyBindings uses the input field, the panel and the interrupt action, so it must
        // come after initTerminal and createActions.
        setupKeyBindings();

        onWindowStateChanged(true);

        stdoutReader = new StreamReader(stdout);
        stderrReader = new StreamReader(stderr);
        // actionPerformed tells this timer's events apart from the input field's by their source.
        flushTimer = new Timer(50, this);
        flushTimer.setRepeats(false);

        // The reader threads are started later from the event thread, not directly in the
        // constructor.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                stdoutReader.start();
                stderrReader.start();
            }
        });
    }

    @Override
    public BaseFrame.WindowCascade getCascade() {
        return ioLock;
    }

    @Override
    public String getWindowTitle() {
        return super.getWindowTitle() + " - Terminal";
    }

    @Override
    public Icon getFrameIcon() {
        return terminalIcon;
    }

    @Override
    public List<? extends Image> getFrameImages() {
        return Arrays.asList(terminalIcon.getImage(), terminalLargeIcon.getImage());
    }

    @Override
    public BaseWindow getOwnerWindow() {
        return frame;
    }

    public boolean isInterruptDisabled() {
        return !interruptAction.isEnabled();
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    /**
     * Window closing is handled by hand: disconnect, report the state change, then dispose. Ctrl+D
     * is bound to interrupt on both the field and the canvas under a fresh Object key, which no
     * other binding can share.
     */
    private void setupKeyBindings() {
        setDefaultCloseMode(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowHandler(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                disconnectSession();
                onWindowStateChanged(false);
                disposeWindow();
            }
        });

        KeyStroke ctrlD = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK);
        Object actionKey = new Object();
        inputField.getInputMap(JComponent.WHEN_FOCUSED).put(ctrlD, actionKey);
        inputField.getActionMap().put(actionKey, interruptAction);
        terminalPane.getCanvas().getInputMap(JComponent.WHEN_FOCUSED).put(ctrlD, actionKey);
        terminalPane.getCanvas().getActionMap().put(actionKey, interruptAction);
    }

    /**
     * Returns early once processExited has cleared the process. Sessions that are not of the
     * attach type always disconnect.
     */
    private void disconnectSession() {
        if (process == null) {
            return;
        }

        FilterSettings settings = frame.getSessionSettings();
        SessionController controller = frame.getSessionController();
        if (settings.getLaunchConfig().getSessionType() == SessionType.ATTACH) {
            // attached sessions are only disconnected while the process is still running
            if (interruptAction.isEnabled()) {
                controller.disconnect();
            }
        } else {
            controller.disconnect();
        }
    }

    /**
     * attach wires the buffer to the canvas before the canvas is initialized. The input field
     * reports Enter to this frame.
     */
    private void initTerminal(int maxLines) {
        consoleBuffer = new ConsoleBuffer(maxLines);
        inputField = new JTextField();
        inputField.addActionListener(this);
        terminalPane = new ScrollPanel(consoleBuffer, null, null, null, null, null, null, false, true);
        consoleBuffer.attach(terminalPane);
        terminalPane.getCanvas().initialize();
    }

    private void createActions() {
        interruptAction = new ConsoleAction("Send Interrupt (SIGINT)", stopIcon);
        copyAction = new ConsoleAction("Copy All to Clipboard", copyIcon);
        closeAction = new ConsoleAction("Close Terminal", MainWindow.CLOSE_ICON);
    }

    private void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu menu = new KeyBindings("Terminal");
        menu.add(copyAction);
        menu.addSeparator();
        // The accelerators use the platform shortcut mask, and setupKeyBindings adds Ctrl+D
        // separately.
        menu.add(interruptAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyBindings.SHORTCUT_MASK));
        menu.add(closeAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyBindings.SHORTCUT_MASK));
        menuBar.add(menu);

        menuBar.add(createWindowMenu());
        installMenuBar(menuBar);
    }

    /**
     * Sizes the terminal from the configured columns and rows. For example, 80 columns with a
     * 7-pixel advance, margin 3 and a 15-pixel bar give a width of 578.
     */
    private void layoutComponents() {
        prepareTerminal();

        JPanel panelText = new JPanel(new BorderLayout());
        panelText.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 0));
        panelText.add(new JLabel("Input: "), BorderLayout.WEST);
        panelText.add(inputField, BorderLayout.CENTER);

        JPanel p = new JPanel(new BorderLayout());
        p.add(panelText, BorderLayout.SOUTH);
        p.add(terminalPane, BorderLayout.CENTER);
        setContentPanel(p);

        // This local shadows the field, but it is the same panel that attach stored in the buffer.
        ScrollPanel terminalPane = consoleBuffer.getTerminal();
        Graphics2D g2 = (Graphics2D) frame.getFrameGraphics();
        metricsLayout = new TextLayout("0", ConsoleBuffer.FONT_ATTRIBUTES, g2.getFontRenderContext());
        Dimension preferredSize = new Dimension(
            ConsoleBuffer.MARGIN_X + terminalPane.getVerticalBar().getPreferredSize().width + columns * (int) metricsLayout.getAdvance(),
            ConsoleBuffer.MARGIN_Y + terminalPane.getHorizontalBar().getPreferredSize().height + rows * (int) (metricsLayout.getAscent() + metricsLayout.getDescent() + metricsLayout.getLeading()));

        this.terminalPane.setPreferredSize(preferredSize);
        packWindow();
        setNormalBounds(computeBounds(false));
    }

    /**
     * Called from the reader threads and the event thread. The panel update is deferred to the
     * timer's event.
     */
    public void appendOutput(String string) {
        consoleBuffer.append(string);
        if (!flushTimer.isRunning()) {
            flushTimer.start();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == inputField) {
            if (!streamsClosed) {
                String input = inputField.getText();
                stdinWriter.println(input);
                stdinWriter.flush();
                try {
                    stdin.flush();
                } catch (IOException e1) {
                    //ignored
                }
            }
            inputField.setText("");
        } else if (source == flushTimer) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    terminalPane.contentChanged();
                }
            });
        }
    }

    @Override
    protected int getDefaultWidth() {
        return -1;
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    @Override
    public String getFrameKey() {
        return null;
    }

    @Override
    public String getFrameName() {
        return "ConsoleFrame";
    }

    /**
     * Dispatches on identity. Close disconnects but does not dispose the window, unlike the
     * window-closing handler, and interrupt disconnects whatever the session type.
     */
    private class ConsoleAction extends AbstractAction {
        public ConsoleAction(String title, Icon icon) {
            super(title, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (this == copyAction) {
                consoleBuffer.copyAll();
            } else if (this == closeAction) {
                disconnectSession();
                onWindowStateChanged(false);
            } else if (this == interruptAction) {
                frame.getSessionController().disconnect();
            }
        }
    }

    /**
     * Runs on a reader thread after an IOException. It closes input, writes a notice into the
     * console and stops both readers.
     */
    private void handleStreamError() {
        streamsClosed = true;
        appendOutput("A stream error has occurred. Input, output and error streams will be closed.");
        stderrReader.stopReading();
        stdoutReader.stopReading();
    }

    /**
     * disconnectSession and isInterruptDisabled later read the disabled action as meaning the
     * process has ended.
     */
    public void processExited() {
        interruptAction.setEnabled(false);
        WindowManager.update();
        process = null;
    }

    @Override
    protected WindowPlacer.Mode getPlacementMode() {
        return WindowPlacer.Mode.SIZE_ONLY;
    }

    /**
     * Reads 512 bytes at a time and decodes them with the platform default charset. It loops until
     * stopReading, end of stream, or streamsClosed.
     */
    private class StreamReader extends Thread {
        private boolean stopped;
        private InputStream input;

        public StreamReader(InputStream input) {
            super("console_update");
            this.input = input;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[512];
            while (!stopped) {
                if (streamsClosed) {
                    return;
                }
                try {
                    int read = input.read(buffer);
                    // A zero-byte read is skipped, and -1 means end of stream.
                    if (read > 0) {
                        String string = new String(buffer, 0, read);
                        appendOutput(string);
                    } else if (read == -1) {
                        stopReading();
                    }
                } catch (IOException e) {
                    handleStreamError();
                }
            }
        }

        public synchronized void stopReading() {
            stopped = true;
        }
    }
}
