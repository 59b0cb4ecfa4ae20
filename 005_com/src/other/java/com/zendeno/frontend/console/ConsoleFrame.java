/*
 * Shows a launched process's output in a window and sends typed lines to its standard input. Two
 * StreamReader threads read stdout and stderr in chunks and hand the text to appendOutput.
 * appendOutput appends to the ConsoleBuffer and starts a one-shot 50 ms timer, whose firing
 * refreshes the scroll panel's layout on the event thread, so a burst of output costs one refresh.
 * The constructor builds the buffer, actions, menu and layout in that order and shows the window;
 * only then does it start the readers in a queued task. Closing stops the session through the
 * event bus, and onProcessExited disables the interrupt action, which isProcessEnded reports.
 */
package com.zendeno.frontend.console;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.IconUtils;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.WindowBoundsStore;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.menu.WindowHolder;
import com.zendeno.frontend.menu.WindowManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.session.JPSessionType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ConsoleFrame extends WindowHolder implements ActionListener {

    private final static Icon                   COPY_ICON                             = Dialogs.loadIcon("copy_16.png");
    private final static Icon                   STOP_ICON                             = Dialogs.loadIcon("stop_16.png");
    private final static Icon                   TERMINAL_ICON                         = Dialogs.loadIcon("terminal_16.png");
    private final static Icon                   TERMINAL_ICON_LARGE                         = Dialogs.loadIcon("terminal_32.png");

    /**
     * Static, so the placement state carries over between console frames until refreshWindowState
     * resets it.
     */
    private static BaseFrame.CascadeState             cascadeState                                  = new BaseFrame.CascadeState();

    public static void refreshWindowState() {
        cascadeState.reset();
    }

    private ScrollPanel    scrollPane;
    private ConsoleBuffer  buffer;
    private JTextField     inputField;
    private ConsoleAction  copyAction;
    private ConsoleAction  interruptAction;
    private ConsoleAction  closeAction;
    private Process        process;
    private FrontendContext ctx;
    /**
     * Requested terminal size in characters, used only for the preferred size in layoutComponents.
     */
    private int            columns;
    private int            rows;

    private InputStream    stdout;
    private InputStream    stderr;
    private OutputStream   stdin;
    private PrintWriter    stdinWriter;
    /**
     * Set by onStreamError from a reader thread. Once it is true, typed input is no longer written
     * and both readers return at their next loop check.
     */
    private boolean        streamFailed                                   = false;

    private StreamReader   outputReader;
    private StreamReader   errorReader;
    /**
     * One-shot timer that throttles layout refreshes after output arrives.
     */
    private Timer          repaintTimer;

    /**
     * Layout of "0" in the console font, measured for the preferred size.
     */
    private TextLayout     sampleLayout;

    public ConsoleFrame(String name, Process process, FrontendContext ctx, int bufferSize, int columns, int rows) {
        this.process = process;
        this.ctx = ctx;
        this.columns = columns;
        this.rows = rows;
        setTitle(name);
        // Following the Process API, the process's input stream carries its stdout and its output
        // stream feeds its stdin.
        this.stdout = process.getInputStream();
        this.stderr = process.getErrorStream();
        this.stdin = process.getOutputStream();
        stdinWriter = new PrintWriter(stdin);
        // initBuffer must come first: the actions are needed by the menu, and layoutComponents and
        // initListenersAndKeys use the input field and scroll panel that initBuffer creates.
        initBuffer(bufferSize);
        createActions();
        createMenuBar();
        layoutComponents();
        initListenersAndKeys();
        setShown(true);
        outputReader = new StreamReader(stdout);
        errorReader = new StreamReader(stderr);
        // Not repeating: appendOutput restarts it only while it is idle, so a burst of output
        // leads to one refresh about 50 ms after its first chunk.
        repaintTimer = new Timer(50, this);
        repaintTimer.setRepeats(false);
        // The readers start from a later event-thread task, so output is appended only after the
        // constructor has returned.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                outputReader.start();
                errorReader.start();
            }
        });
    }

    @Override
    public void dispose() {
        // The fields are cleared after disposal, and for that reason the timer's refresh task
        // checks scrollPane for null.
        super.dispose();
        scrollPane = null;
        buffer = null;
        stdinWriter = null;
    }

    /**
     * All console frames share one cascading state instance.
     */
    @Override
    public BaseFrame.CascadeState getFrameStyle() {
        return cascadeState;
    }

    @Override
    public String getTitleWithoutSuffix() {
        return super.getTitleWithoutSuffix() + " - Terminal";
    }

    @Override
    public Icon getIcon() {
        return TERMINAL_ICON;
    }
    
    @Override
    public List<? extends Image> getIconList() {
        return Arrays.asList(IconUtils.toImage(TERMINAL_ICON), IconUtils.toImage(TERMINAL_ICON_LARGE));
    }
    
    @Override
    public WindowHolder getParentWindow() {
        return ctx;
    }

    public boolean isProcessEnded() {
        // Derived from the interrupt action, which onProcessExited disables; there is no separate
        // flag.
        return !interruptAction.isEnabled();
    }

    @Override
    protected boolean isUndecorated() {
        return true;
    }

    private void initListenersAndKeys() {
        // The close button does nothing by itself. The listener stops the session, hides the frame
        // and then disposes it.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                stopSession();
                setShown(false);
                dispose();
            }
        });

        // Ctrl+D in the input field or in the output area triggers the interrupt action. A fresh
        // Object as the action key cannot collide with any other binding.
        KeyStroke killKey = KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK);
        Object actionId = new Object();
        inputField.getInputMap(JComponent.WHEN_FOCUSED).put(killKey, actionId);
        inputField.getActionMap().put(actionId, interruptAction);
        scrollPane.getViewport().getInputMap(JComponent.WHEN_FOCUSED).put(killKey, actionId);
        scrollPane.getViewport().getActionMap().put(actionId, interruptAction);
    }

    /**
     * Does nothing once onProcessExited has cleared process. For attach sessions a stop is
     * requested only while the interrupt action is still enabled; every other session type always
     * requests one.
     */
    private void stopSession() {
        if (process == null) {
            return;
        }
        SessionConfig2 params = ctx.getCurrentSessionConf();
        EventBus bus = ctx.getEventBus();
        JPSessionType type = params.getStartupSettings().getSessionType();
        if (type == JPSessionType.ATTACH) {
            if (interruptAction.isEnabled()) {
                bus.stopProcess();
            }
        } else {
            bus.stopProcess();
        }
    }

    private void initBuffer(int size) {
        buffer = new ConsoleBuffer(size);
        inputField = new JTextField();
        inputField.addActionListener(this);
        scrollPane = new ScrollPanel(buffer, null, null, null, null, null, null, false, true);
        buffer.attach(scrollPane);
        scrollPane.getViewport().getScrollOffsetY();
    }

    private void createActions() {
        // ConsoleAction tells these three apart by identity, so each must be created exactly once,
        // here.
        interruptAction = new ConsoleAction("Send Interrupt (SIGINT)", STOP_ICON);
        copyAction = new ConsoleAction("Copy All to Clipboard", COPY_ICON);
        closeAction = new ConsoleAction("Close Terminal", FrontendContext.CLOSE_ICON);
    }

    private void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu terminalMenu = new ShortcutMenu(Messages2.getString("terminal.menu"));
        terminalMenu.add(copyAction);
        terminalMenu.addSeparator();
        // These accelerators use the platform menu shortcut mask, in addition to the Ctrl+D
        // binding from initListenersAndKeys.
        terminalMenu.add(interruptAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ShortcutMenu.menuShortcutMask));
        terminalMenu.add(closeAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ShortcutMenu.menuShortcutMask));
        menuBar.add(terminalMenu);
        menuBar.add(getState());
        setMenuBar(menuBar);
    }

    private void layoutComponents() {
        applyIcons();
        JPanel inputPanel = new JPanel(new BorderLayout(3, 0));
        inputPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 0));
        inputPanel.add(new JLabel(Messages2.getString("input.label")), BorderLayout.WEST);
        inputPanel.add(inputField, BorderLayout.CENTER);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(inputPanel, BorderLayout.SOUTH);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        setContentPane(mainPanel);

        ScrollPanel view = buffer.getView();
        // The preferred size comes from the advance and line height of "0" in the console font.
        // Width is 3 pixels plus the vertical bar's width plus columns times the advance, and
        // height is built the same way from rows. Example: 80 columns, advance 7 and a 15-pixel
        // bar give 3 + 15 + 560 = 578.
        sampleLayout = new TextLayout("0", ConsoleBuffer.TEXT_ATTRIBUTES, ((Graphics2D) ctx.getFrameGraphics()).getFontRenderContext());
        Dimension scrollPaneDim = new Dimension(3 + view.getVerticalBar().getPreferredSize().width + columns * (int) sampleLayout.getAdvance(), 3
                + view.getHorizontalBar().getPreferredSize().height + rows * (int) (sampleLayout.getAscent() + sampleLayout.getDescent() + sampleLayout.getLeading()));
        scrollPane.setPreferredSize(scrollPaneDim);

        pack();
        // The packed bounds are replaced by the restored bounds; getLayoutMode selects SIZE_ONLY
        // placement.
        setBounds(getRestoredBounds(false));
    }

    /**
     * Called from reader threads and from the launcher. The buffer synchronizes append itself, and
     * the timer is started only when it is idle.
     */
    public void appendOutput(String s) {
        buffer.append(s);
        if (!repaintTimer.isRunning()) {
            repaintTimer.start();
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Shared listener for the input field's Enter key and the repaint timer, told apart by the
        // event's source.
        Object source = event.getSource();
        if (source == inputField) {
            if (!streamFailed) {
                String text = inputField.getText();
                // println adds the platform line separator. The field is cleared even when the
                // streams have failed and nothing was sent.
                stdinWriter.println(text);
                stdinWriter.flush();
                try {
                    // A flush failure is ignored here; only read failures lead to onStreamError.
                    stdin.flush();
                } catch (IOException ex) {
                }
            }
            inputField.setText("");
        } else if (source == repaintTimer) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Copied to a local and null-checked because dispose clears scrollPane.
                    ScrollPanel view = scrollPane;
                    if (view != null) {
                        view.refreshLayout();
                    }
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
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getWindowName() {
        return "ConsoleFrame";
    }

    /**
     * Reached from either reader on an IOException. It marks the failure, writes a notice into the
     * console and stops both readers. The notice has no trailing break, so any later text
     * continues on the same line.
     */
    private void onStreamError() {
        streamFailed = true;
        appendOutput("A stream error has occurred. Input, output and error streams will be closed.");
        errorReader.stopReading();
        outputReader.stopReading();
    }

    /**
     * One class serves all three actions and dispatches by identity against the frame's fields.
     * Close only hides the frame, unlike the window-closing path, which also disposes it.
     */
    private class ConsoleAction extends AbstractAction {

        public ConsoleAction(String name, Icon icon) {
            super(name, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (this == copyAction) {
                buffer.copyToClipboard();
            } else if (this == closeAction) {
                stopSession();
                setShown(false);
            } else if (this == interruptAction) {
                ctx.getEventBus().stopProcess();
            }
        }

    }

    /**
     * Reads one stream until end of stream, stopReading or a stream failure. Each chunk of up to
     * 512 bytes is decoded with the platform default charset and appended.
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
                if (streamFailed) {
                    return;
                }
                try {
                    int len = input.read(buffer);
                    // A read of zero bytes is skipped. -1 means end of stream, and the loop then
                    // ends at its next check.
                    if (len > 0) {
                        String s = new String(buffer, 0, len);
                        appendOutput(s);
                    } else if (len == -1) {
                        stopReading();
                    }
                } catch (IOException ex) {
                    onStreamError();
                }
            }
        }

        public synchronized void stopReading() {
            stopped = true;
        }
    }

    public void onProcessExited() {
        // Disabling the interrupt action marks the process as ended for isProcessEnded and
        // stopSession. Clearing process makes any later stopSession call do nothing.
        interruptAction.setEnabled(false);
        WindowManager.updateWindowStates();
        process = null;
    }

    @Override
    protected WindowBoundsStore.PlacementMode getLayoutMode() {
        return WindowBoundsStore.PlacementMode.SIZE_ONLY;
    }

}
