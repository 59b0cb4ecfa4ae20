/*
 * Shows an interactive console for a launched process inside a frame. Two reader threads pull the
 * process's standard output and standard error in 512-byte chunks and append them to a
 * line-limited TerminalBuffer. A single-shot 50 ms Swing timer batches the resulting refreshes of
 * the output panel. Lines entered in the input field are written to the process's standard input.
 * Closing, or the interrupt action, sends an interrupt through the session's process control.
 * onProcessEnded disables that action and clears the process, and a stream error sets a shared
 * flag that stops both readers and further input.
 */
package com.zendeno.frontend.terminal;

import com.welneria.framework.gui.AppMenu;
import com.welneria.framework.gui.Borders;
import com.welneria.framework.gui.FrameIcon;
import com.welneria.framework.gui.FrameIcons;
import com.welneria.framework.gui.IconVariant;
import com.welneria.framework.gui.KeyModifiers;
import com.welneria.framework.gui.WindowBounds;
import com.welneria.framework.gui.WindowTracker;
import com.welneria.framework.gui.icons.actions.CopyIcon;
import com.welneria.framework.gui.text.TextPanel;
import com.zendeno.config.AgentConfig;
import com.zendeno.config.session.StartMode;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ProcessControl;
import com.zendeno.frontend.windows.WindowBase;
import com.zendeno.frontend.windows.WindowManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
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

import javax.swing.AbstractAction;
import javax.swing.Icon;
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

public class TerminalFrame extends WindowBase implements ActionListener {

    private static final Icon terminalIcon = CopyIcon.create();

    private static final Icon stopIcon = DialogUtil.loadIcon("stop.svg").derive(IconVariant.ACTION);

    /**
     * Static, so disposeAll acts on this one registry shared by every terminal frame.
     */
    private static WindowTracker.Registry defaultOptions = new WindowTracker.Registry();

    private TextPanel outputPanel;
    private TerminalBuffer terminalModel;
    private JTextField inputField;
    private TerminalAction copyAction;
    private TerminalAction interruptAction;

    private TerminalAction closeAction;
    private Process process;
    private FrontendSession session;
    private int columns;
    private int rows;
    private InputStream stdoutStream;
    private InputStream stderrStream;
    private OutputStream stdinStream;
    private PrintWriter stdinWriter;
    private boolean streamFailed;
    private StreamReaderThread outputReader;
    private StreamReaderThread errorReader;

    private Timer updateTimer;

    private TextLayout charLayout;

    /**
     * Order matters here. The components and actions are built before initListeners binds keys to
     * them. The readers start only through invokeLater, after updateTimer has been assigned,
     * because appendText on their threads uses it.
     */
    public TerminalFrame(String title, Process process, FrontendSession session, int lineLimit, int columns, int rows) {

        this.streamFailed = false;

        this.process = process;
        this.session = session;
        this.columns = columns;
        this.rows = rows;

        setTitle(title);

        stdoutStream = process.getInputStream();
        stderrStream = process.getErrorStream();
        stdinStream = process.getOutputStream();

        // A PrintWriter created over an OutputStream does not flush on println, so actionPerformed
        // flushes after each line.
        stdinWriter = new PrintWriter(stdinStream);

        createTerminal(lineLimit);
        createActions();
        createMenuBar();
        createLayout();

        initListeners();

        setVisible(true);

        outputReader = new StreamReaderThread(stdoutStream);
        errorReader = new StreamReaderThread(stderrStream);

        // coalesces repaints of the output while text keeps arriving
        updateTimer = new Timer(50, this);
        // Not repeating: appendText starts the timer only when it is idle, so all chunks arriving
        // within 50 ms lead to one refresh; for example, ten reads in that window give a single
        // repaint.
        updateTimer.setRepeats(false);

        SwingUtilities.invokeLater(() -> {
           outputReader.start();
           errorReader.start();
        });
    }

    @Override
    public void dispose() {

        super.dispose();

        // The refresh posted by the timer copies outputPanel into a local and checks it for null,
        // so a refresh queued after dispose does nothing.
        outputPanel = null;

        terminalModel = null;

        stdinWriter = null;
    }

    @Override
    public WindowTracker.Registry getDefaultCloseAction() {
        return defaultOptions;
    }

    public static void disposeAll() {
        defaultOptions.closeAll();
    }

    @Override
    public String getFrameTitle() {
        return super.getFrameTitle() + " - Terminal";
    }

    @Override
    public FrameIcon getIcon() {
        return FrameIcons.TERMINAL.get();
    }

    @Override
    public WindowBase getParentView() {
        return session;
    }

    public boolean isInterruptDisabled() {
        return !interruptAction.isEnabled();
    }

    @Override
    protected boolean isCollapsible() {
        return true;
    }

    private void initListeners() {

        // Closing is handled entirely by the listener below, which interrupts the session, then
        // hides and disposes the frame.
        setCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {

                stopSession();

                setVisible(false);

                dispose();
            }
        });

        // Ctrl+D is bound in both the input field and the output text while focused, so the
        // interrupt works wherever keyboard focus sits. One shared key object links both input
        // maps to the interrupt action.
        KeyStroke interruptKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK);

        Object actionKey = new Object();

        inputField.getInputMap(JComponent.WHEN_FOCUSED).put(interruptKeyStroke, actionKey);

        inputField.getActionMap().put(actionKey, interruptAction);

        outputPanel.getTextComponent().getInputMap(JComponent.WHEN_FOCUSED).put(interruptKeyStroke, actionKey);

        outputPanel.getTextComponent().getActionMap().put(actionKey, interruptAction);

    }

    private void stopSession() {
        // onProcessEnded sets process to null, so once the process has ended, closing sends no
        // interrupt.
        if(process == null) {
            return;
        }

        AgentConfig config = session.getSessionConfig();

        ProcessControl sessionControl = session.getProcessControl();

        // attached sessions are only interrupted while the interrupt action is still available
        if(config.getSessionSettings().getStartMode() == StartMode.ATTACH) {
            if(interruptAction.isEnabled()) {
                sessionControl.sendInterrupt();
            }
        } else {
            sessionControl.sendInterrupt();
        }
    }

    private void createTerminal(int lineLimit) {

        terminalModel = new TerminalBuffer(lineLimit);

        inputField = new JTextField();

        inputField.addActionListener(this);

        outputPanel = new TextPanel(terminalModel, null, null, null, null, null,null, false, true);

        // The buffer keeps a reference to its panel, which createLayout later reads back through
        // getPanel to measure the scroll bars.
        terminalModel.setPanel(outputPanel);

        outputPanel.getTextComponent().configure();
    }

    private void createActions() {
        interruptAction = new TerminalAction("Send Interrupt (SIGINT)", stopIcon);
        copyAction = new TerminalAction("Copy All to Clipboard", terminalIcon);

        closeAction = new TerminalAction("Close Terminal", FrontendSession.CLOSE_ICON);
    }

    private void createMenuBar() {

        JMenuBar menuBar = new JMenuBar();

        JMenu terminalMenu = new AppMenu(FrontendMessages.getMessage("terminal.menu"));

        terminalMenu.add(copyAction);
        terminalMenu.addSeparator();
        terminalMenu.add(interruptAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyModifiers.MENU_SHORTCUT));
        terminalMenu.add(closeAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyModifiers.MENU_SHORTCUT));

        menuBar.add(terminalMenu);
        menuBar.add(getWindowMenu());

        setMenuBar(menuBar);
    }

    private void createLayout() {

        applyDefaultSettings();

        JPanel p = new JPanel(new BorderLayout(3, 0));

        p.setBorder(Borders.empty(3, 3, 3, 0));

        p.add(new JLabel(FrontendMessages.getMessage("input.label")), BorderLayout.WEST);
        p.add(inputField, BorderLayout.CENTER);

        JPanel contentPanel = new JPanel(new BorderLayout());

        contentPanel.add(p, BorderLayout.SOUTH);
        contentPanel.add(outputPanel, BorderLayout.CENTER);

        setContent(contentPanel);

        TextPanel outputModel = terminalModel.getPanel();

        // Measures the glyph 0 in the terminal font with the session's font render context to get
        // the size of one character cell.
        charLayout = new TextLayout("0", TerminalBuffer.TEXT_FONT, ((Graphics2D)session.createGraphicsContext()).getFontRenderContext());

        // size the output for the requested number of columns and rows
        Dimension terminalSize = new Dimension(

                3 + outputModel.getVerticalBar().getPreferredSize().width + columns * (int)charLayout.getAdvance(),
                3 +outputModel.getHorizontalBar().getPreferredSize().height + rows * (int)(charLayout.getAscent() + charLayout.getDescent() + charLayout.getLeading()));

        // The advance and the line height are cast to int, which truncates them. For 80 columns at
        // an advance of 7.8 px the width term is 80 * 7 = 560, plus the vertical bar's width plus
        // 3. For 24 rows at 15.6 px the height term is 24 * 15 = 360, plus the horizontal bar's
        // height plus 3.
        outputPanel.setPreferredSize(terminalSize);

        pack();

        setBounds(getPreferredBounds(false));
    }

    /**
     * Called on the reader threads as well as from onStreamError. The buffer is appended on the
     * calling thread, and the repaint is left to the timer.
     */
    public void appendText(String text) {

        terminalModel.appendText(text);

        if(!updateTimer.isRunning()) {
            updateTimer.start();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if(source == inputField) {
            // After a stream error the typed line is dropped, but the field is still cleared
            // below.
            if(!streamFailed) {
                String text = inputField.getText();

                stdinWriter.println(text);
                stdinWriter.flush();

                // PrintWriter reports its own errors through checkError rather than throwing, so
                // only this direct flush of the stream can raise IOException, and that is ignored.
                try {
                    stdinStream.flush();
                } catch (IOException ignored) {

                }
            }

            inputField.setText("");
        } else if(source == updateTimer) {
            // The Swing timer already fires on the event thread. The refresh is posted again
            // through invokeLater and is skipped once dispose has nulled the panel.
            SwingUtilities.invokeLater(() -> {
                TextPanel panel = outputPanel;
                if(panel != null) {
                    panel.refresh();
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
    public String getViewName() {
        return null;
    }

    @Override
    public String getInternalName() {
        return "ConsoleFrame";
    }

    private class TerminalAction extends AbstractAction {

        public TerminalAction(String name, Icon icon) {
            super(name, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            if(this == copyAction) {

                terminalModel.copyToClipboard();

            } else if(this == closeAction) {

                // Unlike closing the window, this action hides the frame without disposing it.
                stopSession();

                setVisible(false);
            } else if(this == interruptAction) {

                // Interrupts regardless of start mode. Once onProcessEnded disables the action,
                // Swing no longer triggers it from the menu or the key bindings.
                session.getProcessControl().sendInterrupt();
            }
        }
    }

    private void onStreamError() {

        // The flag is set first, so both readers return at their next loop check and input from
        // the field is ignored from then on.
        streamFailed = true;

        appendText("A stream error has occurred. Input, output and error streams will be closed.");

        errorReader.requestStop();
        outputReader.requestStop();
    }

    public void onProcessEnded() {
        // Disabling the action makes isInterruptDisabled return true, and clearing the process
        // makes any later stopSession return at once.
        interruptAction.setEnabled(false);

        WindowManager.refreshAll();

        process = null;
    }

    @Override
    protected WindowBounds.Persistence getBoundsMode() {
        return WindowBounds.Persistence.SIZE_ONLY;
    }

    private class StreamReaderThread extends Thread {

        private InputStream stream;
        private boolean stopped;

        public StreamReaderThread(InputStream stream) {
            super("console_update");

            this.stream = stream;
        }

        @Override
        public void run() {

            byte[] buf =  new byte[512];

            while(!stopped) {
                if(streamFailed) {

                    return;
                }

                try {
                    // read blocks until data or end of stream arrives. A read of 0 bytes just
                    // loops again, and -1 ends this reader without touching the other.
                    int numRead = stream.read(buf);

                    if(numRead > 0) {

                        // Each chunk is decoded on its own with the platform default charset.
                        String text = new String(buf, 0, numRead);

                        appendText(text);

                    } else if(numRead == -1) {

                        requestStop();
                    }
                } catch (IOException e) {

                    // An IOException on either stream stops both readers through onStreamError.
                    onStreamError();
                }

            }
        }

        public synchronized void requestStop() {

            stopped = true;
        }
    }
}
