/*
 * Terminal window for a locally started process. It shows stdout and stderr in a ConsoleBuffer
 * inside a scroll pane and sends each line typed in the input field to the process's stdin. The
 * constructor wires the streams, builds the buffer, actions, menu and layout, shows the window,
 * and only then queues StreamStarter to launch both readers. Readers call writeOutput, which
 * appends to the buffer and starts a one-shot 50 ms timer whose firing queues InputFocusTask to
 * refresh the view. Closing and interrupting go through sendInterrupt, which disconnects the
 * profiling session; onProcessEnded disables the interrupt action and drops the process.
 */
package com.zendeno.frontend.selection;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.LayoutMode;
import com.welneria.framework.gui.BaseFrame.WindowCascade;
import com.welneria.framework.gui.scroll.ScrollPane;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.window.ManagedWindow;
import com.zendeno.session.Session;
import com.zendeno.a.option.AttachMode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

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

public class TerminalFrame extends ManagedWindow
  implements ActionListener
{
  private static final Icon
    copyIcon = FrontendUtil.loadImage("copy_16.png"),
    stopIcon = FrontendUtil.loadImage("stop_16.png");

  private static final ImageIcon
    terminalIcon = FrontendUtil.loadImage("terminal_16.png"),
    terminalLargeIcon = FrontendUtil.loadImage("terminal_32.png");

  /**
   * Window cascade shared by every terminal window; it is returned from getShortcuts and reset by
   * clearCache.
   */
  private static WindowCascade
    sharedState = new WindowCascade();

  public static void clearCache()
  {
    sharedState.reset();
  }

  ScrollPane
    scrollView;
  ConsoleBuffer
    output;
  private JTextField
    inputField;
  /**
   * ConsoleAction tells these apart by identity, so each must remain the instance created in
   * createActions.
   */
  ConsoleAction
    copyAction, interruptAction, closeAction;

  private Process
    process;
  FrontendFrame
    frontend;
  private int
    columns,
    rows;
  private InputStream
    stdout,
    stderr;
  private OutputStream
    stdin;
  private PrintWriter
    stdinWriter;
  /**
   * Set by onStreamError. Reader threads exit when they see it, and typed input is no longer
   * written to stdin.
   */
  boolean
    streamFailed = false;
  StreamReaderThread
    stdoutReader,
    stderrReader;
  /**
   * One-shot timer that writeOutput starts only when it is not already running, so ten writes
   * within 50 ms lead to a single refresh.
   */
  private Timer
    refreshTimer;
  /**
   * Layout of "0" in the console font, used only to size the window in character cells.
   */
  private TextLayout
    cellMetrics;

  public TerminalFrame(
    String title, Process process, FrontendFrame frontend,
    int bufferSize, int cols, int rows
  )
  {
    this.process = process;
    this.frontend = frontend;
    columns = cols;
    this.rows = rows;

    setTitle(title);

    // Seen from this side, the process's stdout is its input stream and its stdin is its output
    // stream.
    stdout = process.getInputStream();
    stderr = process.getErrorStream();
    stdin = process.getOutputStream();
    stdinWriter = new PrintWriter(stdin);

    // The order matters: initOutput creates the input field and scroll view, and createActions the
    // actions, both of which the menu, layout and key bindings use.
    initOutput(bufferSize);
    createActions();
    createMenuBar();
    layoutComponents();
    setupKeyBindings();

    setShown(true);

    stdoutReader = new StreamReaderThread(this, stdout);
    stderrReader = new StreamReaderThread(this, stderr);
    refreshTimer = new Timer(50, this);
    refreshTimer.setRepeats(false);

    // The readers are queued here rather than started, so they run on a later event-thread pass.
    SwingUtilities.invokeLater(new StreamStarter(this));
  }

  @Override
  public WindowCascade getShortcuts()
  {
    return sharedState;
  }

  @Override
  public String getBaseTitle()
  {
    return super.getBaseTitle() + " - Terminal";
  }

  @Override
  public Icon getIcon()
  {
    return terminalIcon;
  }

  @Override
  public List getIconImageList()
  {
    return Arrays.asList(new Image[] { terminalIcon.getImage(), terminalLargeIcon.getImage() });
  }

  @Override
  public ManagedWindow getParentWindow()
  {
    return frontend;
  }

  /**
   * True once onProcessEnded has disabled the interrupt action, which only that method does here.
   */
  public boolean isNativeWindow()
  {
    return !interruptAction.isEnabled();
  }

  @Override
  protected boolean isCustomDecorated()
  {
    return true;
  }

  private void setupKeyBindings()
  {
    // The close button does not close the window by itself; WindowCloseListener disconnects, hides
    // and disposes it.
    setCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowCloseListener(this));

    // Binds Ctrl+D to the interrupt action under a fresh key object, in both the input field and
    // the console viewport, so it works whichever has focus and cannot clash with an existing
    // binding name.
    KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_D, Event.CTRL_MASK);
    Object id = new Object();

    inputField.getInputMap(JComponent.WHEN_FOCUSED).put(key, id);
    inputField.getActionMap().put(id, interruptAction);

    scrollView.getViewport().getInputMap(JComponent.WHEN_FOCUSED).put(key, id);
    scrollView.getViewport().getActionMap().put(id, interruptAction);
  }

  final void sendInterrupt()
  {
    // Does nothing once the process is gone. In attach mode it disconnects only while the
    // interrupt action is enabled; for other modes it disconnects unconditionally.
    if (process == null)
      return;

    Session session = frontend.getActiveSession();
    ProfilingSessionController control = frontend.getSessionControl();

    if (session.getConnectionType().getAttachMode() == AttachMode.ATTACH)
    {
      if (interruptAction.isEnabled())
      {
        control.disconnect();
      }
    }
    else
    {
      control.disconnect();
    }
  }

  private void initOutput(int bufferSize)
  {
    output = new ConsoleBuffer(bufferSize);
    inputField = new JTextField();
    inputField.addActionListener(this);
    scrollView = new ScrollPane(output, null, null, null, null, null, null, false, true);
    output.install(scrollView);
    scrollView.getViewport().createAutoScroller();
  }

  private void createActions()
  {
    interruptAction = new ConsoleAction(this, "Send Interrupt (SIGINT)", stopIcon);
    copyAction = new ConsoleAction(this, "Copy All to Clipboard", copyIcon);
    closeAction = new ConsoleAction(this, "Close Terminal", FrontendFrame.CLOSE_WINDOW_ICON);
  }

  private void createMenuBar()
  {
    JMenuBar menuBar = new JMenuBar();

    JMenu item = new KeyBindings("Terminal");
    item.add(copyAction);
    item.addSeparator();
    // The menu accelerators use the platform shortcut mask: D to interrupt and W to close.
    item.add(interruptAction).setAccelerator(
      KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyBindings.SHORTCUT_MASK));
    item.add(closeAction).setAccelerator(
      KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyBindings.SHORTCUT_MASK));
    menuBar.add(item);

    menuBar.add(getMenuManager());
    setMenuBar(menuBar);
  }

  private void layoutComponents()
  {
    applyIcon();

    JPanel inputPanel = new JPanel(new BorderLayout());
    inputPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 0));
    inputPanel.add(new JLabel("Input: "), BorderLayout.WEST);
    inputPanel.add(inputField, BorderLayout.CENTER);

    JPanel content = new JPanel(new BorderLayout());
    content.add(inputPanel, BorderLayout.SOUTH);
    content.add(scrollView, BorderLayout.CENTER);
    setContentPane(content);

    ScrollPane pane = output.getView();
    // Measured with the parent frontend frame's graphics context.
    cellMetrics = new TextLayout("0", ConsoleBuffer.textAttributes,
                                 ((Graphics2D) frontend.getGraphics()).getFontRenderContext());
    // The preferred size fits columns by rows character cells plus one margin and the scroll bar
    // on each axis. For example, 80 columns at an advance of 7 with a 15 pixel bar give 3 + 15 +
    // 560 = 578 pixels wide.
    Dimension size = new Dimension(
      ConsoleBuffer.MARGIN_X + pane.getVerticalBar().getPreferredSize().width +
        columns * (int) cellMetrics.getAdvance(),
      ConsoleBuffer.MARGIN_Y + pane.getHorizontalBar().getPreferredSize().height +
        rows * (int) (cellMetrics.getAscent() + cellMetrics.getDescent() +
          cellMetrics.getLeading()));
    scrollView.setPreferredSize(size);

    packWindow();
    setBounds(getNormalBounds(false));
  }

  public void writeOutput(String output)
  {
    this.output.append(output);

    if (!refreshTimer.isRunning())
      refreshTimer.start();
  }

  // implements ActionListener ---------------------------------------------------------------------

  @Override
  public void actionPerformed(ActionEvent e)
  {
    Object src = e.getSource();

    // Enter in the input field writes the text and a line separator to stdin, then clears the
    // field. After a stream error the text is dropped, but the field is still cleared.
    if (src == inputField)
    {
      if (!streamFailed)
      {
        String text = inputField.getText();

        stdinWriter.println(text);
        stdinWriter.flush();

        try
        {
          // The stream is flushed again after the writer; a failure here is ignored.
          stdin.flush();
        }
        catch (IOException ioe)
        {
          /* ignore */ }
      }

      inputField.setText("");
    }
    else if (src == refreshTimer)
    {
      // The refresh runs on a later event-thread pass through InputFocusTask.
      SwingUtilities.invokeLater(new InputFocusTask(this));
    }
  }

  @Override
  protected int getDefaultWidth()
  {
    return -1;
  }

  @Override
  protected int getDefaultHeight()
  {
    return -1;
  }

  @Override
  public String getViewName()
  {
    return null;
  }

  @Override
  public String getWindowId()
  {
    return "ConsoleFrame";
  }

  /**
   * streamFailed is set first, so that readers and input handling stop touching the streams. Then
   * a notice is written into the console and both readers are shut down.
   */
  final void onStreamError()
  {
    streamFailed = true;
    writeOutput("A stream error has occurred. Input, output and error" +
      " streams will be closed.");

    stderrReader.shutdown();
    stdoutReader.shutdown();
  }

  /**
   * With the interrupt action disabled, isNativeWindow reports true. With process cleared,
   * sendInterrupt returns at once, and the frame also forgets the process.
   */
  public void onProcessEnded()
  {
    interruptAction.setEnabled(false);
    frontend.setProcess(null);
    process = null;
  }

  @Override
  protected LayoutMode getLayoutMode()
  {
    return LayoutMode.SIZE_ONLY;
  }
}
