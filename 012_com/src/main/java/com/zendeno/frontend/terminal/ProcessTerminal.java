/*
 * Shows a running process's output in a window and writes typed lines to its standard input. Two
 * background StreamPumpThreads read stdout and stderr in 512-byte chunks and append the text to
 * the Terminal model. A one-shot 50 ms Swing timer gathers the resulting repaints into a single
 * refreshAll. The inputClosed flag is shared by both pumps and the input field: once a stream
 * error sets it, the pumps exit and typed lines are no longer written. Closing the window, the
 * close action and the interrupt binding all go through the owning ProcessWindow's controller.
 */
package com.zendeno.frontend.terminal;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.CascadeFrame;
import com.app.ui.ShortcutMenu;
import com.nortatec.ScrollPanel;
import com.zendeno.frontend.FrontendSupport;
import com.zendeno.frontend.ProcessWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.SessionWindow;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.sessiontypes.SessionType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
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

public class ProcessTerminal extends SessionWindow implements ActionListener
{
	private static final Icon copyIcon = FrontendUtil.loadImage("copy_16.png");
	private static final Icon stopIcon = FrontendUtil.loadImage("stop_16.png");
	private static final ImageIcon terminalIcon16 = FrontendUtil.loadImage("terminal_16.png");
	private static final ImageIcon terminalIcon32 = FrontendUtil.loadImage("terminal_32.png");
	private static CascadeFrame.CascadeState descriptor = new CascadeFrame.CascadeState();
	
	/**
	 * Resets the cascade state that all terminals share through getDescriptor.
	 */
	public static void releaseDescriptor()
	{
		descriptor.reset();
	}

	private class TerminalAction extends AbstractAction
	{
		public TerminalAction(String text, Icon icon)
		{
			super(text, icon);
		}

		/**
		 * Close stops the session before hiding the window. Interrupt calls retryConnection on the
		 * controller directly, with none of the checks in stopSessionIfRunning.
		 */
		public void actionPerformed(ActionEvent event)
		{
			if (this == copyAction)
				terminalModel.copyAllToClipboard();
			else if (this == closeAction)
			{
				stopSessionIfRunning();
				setVisible(false);
			}
			else if (this == interruptAction)
			{
				frontend.getMenuBarHolder().retryConnection();
			}
		}
	}
	
	/**
	 * The loop ends on a stop request, on end of stream (-1), or once inputClosed is set. Because
	 * read blocks, a stop request only takes effect after the next read returns. A zero-length
	 * read just loops again.
	 */
	private class StreamPumpThread extends Thread
	{
		private InputStream stream;
		private boolean stopped;

		public StreamPumpThread(InputStream stream)
		{
			this.stream = stream;
		}

		public void run()
		{
			byte[] buffer = new byte[512];
			while (!stopped)
			{
				if (inputClosed)
					return;
				
				try
				{
					int readCount = stream.read(buffer);
					if (readCount > 0)
					{
						// Each chunk is decoded with the platform default charset.
						String s = new String(buffer, 0, readCount);
						appendOutput(s);
					}
					else if (readCount == -1) // stream closed
						requestStop();
				}
				catch (IOException e)
				{
					// An error on either stream stops both pumps and closes input.
					handleStreamError();
				}
			}
		}

		public synchronized void requestStop()
		{
			stopped = true;
		}
	}
	
	private ScrollPanel terminal;
	private Terminal terminalModel;
	private JTextField inputField;
	private TerminalAction copyAction, interruptAction, closeAction;
	private Process process;
	private ProcessWindow frontend;
	private int columns, rows;
	private InputStream stdout, stderr;
	private OutputStream stdin;
	private PrintWriter stdinWriter;
	/**
	 * Shared by both pump threads and the input field; set only by handleStreamError.
	 */
	private boolean inputClosed = false;
	private StreamPumpThread stdoutPump, stderrPump;
	private Timer refreshTimer;
	private TextLayout textLayout;
	
	/**
	 * The timer must exist before the pumps run, because appendOutput uses refreshTimer. Starting
	 * the pumps through invokeLater also lets the window that setVisible showed finish its pending
	 * events first.
	 */
	public ProcessTerminal(String title, Process process, ProcessWindow frontend,
	                       int scrollback, int columns, int rows)
	{
		this.process = process;
		this.frontend = frontend;
		this.columns = columns;
		this.rows = rows;
		
		setTitle(title);
		
		stdout = process.getInputStream();
		stderr = process.getErrorStream();
		stdin = process.getOutputStream();
		stdinWriter = new PrintWriter(stdin);
		
		createTerminal(scrollback);
		createActions();
		createMenuBar();
		createLayout();
		createWindowHandlers();
		
		setVisible(true);
		
		stdoutPump = new StreamPumpThread(stdout);
		stderrPump = new StreamPumpThread(stderr);
		
		// One-shot: appendOutput starts it only when it is not already running, so several chunks
		// within 50 ms share a single refresh.
		refreshTimer = new Timer(50, this);
		refreshTimer.setRepeats(false);
		
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				stdoutPump.start();
				stderrPump.start();
			}
		});
	}
	
	public CascadeFrame.CascadeState getDescriptor()
	{
		return descriptor;
	}
	
	public String getTitle()
	{
		return super.getTitle() + " - Terminal";
	}
	
	public Icon getIcon()
	{
		return terminalIcon16;
	}

	public List<? extends Image> getWindowIcons()
	{
		return Arrays.asList(terminalIcon16.getImage(), terminalIcon32.getImage());
	}
	
	public SessionWindow getFrontend()
	{
		return frontend;
	}
	
	/**
	 * Becomes true once onInterrupt has disabled the interrupt action.
	 */
	public boolean isInterruptDisabled()
	{
		return !interruptAction.isEnabled();
	}
	
	protected boolean isSingleInstance()
	{
		return true;
	}
	
	private void createWindowHandlers()
	{
		// The closing handler below does all the work, stopping the session before hiding and
		// disposing.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setWindowClosingHandler(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				stopSessionIfRunning();
				setVisible(false);
				dispose();
			}
		});
		
		// The same key object maps the stroke to interruptAction in both the input field and the
		// terminal viewport, so the binding works whichever one has focus.
		KeyStroke keyStroke = KeyStroke.getKeyStroke('\u0044', InputEvent.CTRL_MASK);
		Object key = new Object();
		inputField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, key);
		inputField.getActionMap().put(key, interruptAction);
		
		terminal.getViewport().getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, key);
		terminal.getViewport().getActionMap().put(key, interruptAction);
	}
	
	/**
	 * Does nothing after clearProcess. For REMOTE sessions the controller is called only while the
	 * interrupt action is still enabled; for all other types it is always called.
	 */
	private void stopSessionIfRunning()
	{
		if (process == null)
			return;
		
		SessionConfig2 config = frontend.getDisplaySession();
		SessionController controller = frontend.getMenuBarHolder();
		if (config.getSessionType() == SessionType.REMOTE)
		{
			if (interruptAction.isEnabled())
				controller.retryConnection();
		}
		else
			controller.retryConnection();
	}

	private void createTerminal(int scrollback)
	{
		terminalModel = new Terminal(scrollback);
		inputField = new JTextField();
		inputField.addActionListener(this);
		
		terminal = new ScrollPanel(terminalModel, null, null, null, null,
		                           null, null, false, true);
		
		// The model and the panel refer to each other; createLayout gets the panel back through
		// getScrollPanel.
		terminalModel.setScrollPanel(terminal);
		terminal.getViewport().enableAutoScroll();
	}
	
	private void createActions()
	{
		interruptAction = new TerminalAction("Send interrupt (SIGINT)", stopIcon);
		copyAction = new TerminalAction("Copy all to clipboard", copyIcon);
		closeAction = new TerminalAction("Close terminal", ProcessWindow.CLOSE_ICON);
	}
	
	private void createMenuBar()
	{
		JMenuBar bar = new JMenuBar();
		
		JMenu menu = new ShortcutMenu("Terminal");
		menu.add(copyAction);
		menu.addSeparator();
		menu.add(interruptAction).setAccelerator(
		   KeyStroke.getKeyStroke('\u0044', ShortcutMenu.shortcutMask));
		menu.add(closeAction).setAccelerator(KeyStroke.getKeyStroke('\u0057', ShortcutMenu.shortcutMask));
		
		bar.add(menu);
		bar.add(getWindowMenu());
		setJMenuBar(bar);
	}
	
	private void createLayout()
	{
		createFrame();
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 0));
		panel.add(new JLabel("Input: "), BorderLayout.WEST);
		panel.add(inputField, BorderLayout.CENTER);
		
		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.add(panel, BorderLayout.SOUTH);
		panel2.add(terminal, BorderLayout.CENTER);

		setContent(panel2);
		
		
		ScrollPanel scrollPanel = terminalModel.getScrollPanel();
		// The advance of "0" serves as the column width. With advance 8, 80 columns and a 15-pixel
		// vertical bar, the width is 3 + 15 + 80 * 8 = 658. Row height is ascent + descent +
		// leading, truncated to an int.
		textLayout = new TextLayout("0", Terminal.TERMINAL_FONT,
		                            ((Graphics2D)frontend.getGraphics()).getFontRenderContext());
		
		Dimension d = new Dimension(3 + scrollPanel.getVerticalBar().getPreferredSize().width +
		                            columns * (int)textLayout.getAdvance(),
		                            3 + scrollPanel.getHorizontalBar().getPreferredSize().height +
		                            rows * (int)(textLayout.getAscent() +
		                            textLayout.getDescent() + textLayout.getLeading()));
		terminal.setPreferredSize(d);
		
		// pack sizes the frame from the terminal's preferred size before the initial bounds are
		// applied.
		pack();
		setFrameBounds(getInitialBounds(false));
	}
	
	/**
	 * Called from the pump threads and from the launcher. The text goes into the model at once,
	 * while the repaint waits for the timer.
	 */
	public void appendOutput(String string)
	{
		terminalModel.appendText(string);
		if (!refreshTimer.isRunning())
			refreshTimer.start();
	}
	
	/**
	 * Handles both Enter in the input field and the refresh timer.
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object o = event.getSource();
		if (o == inputField)
		{
			if (!inputClosed)
			{
				String text = inputField.getText();
				stdinWriter.println(text);
				stdinWriter.flush();
				try
				{
					stdin.flush();
				}
				catch (IOException exc) {}
			}
			// The field is cleared even after input has closed, so text typed then is dropped.
			inputField.setText("");
		}
		else if (o == refreshTimer)
		{
			// The Swing timer already fires on the event thread; invokeLater queues the refresh
			// behind events that are already pending.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					terminal.refreshAll();
				}
			});
		}
	}

	protected int getDefaultHeight()
	{
		return -1;
	}

	protected int getDefaultWidth()
	{
		return -1;
	}

	public String getHelpTopic()
	{
		return null;
	}
	
	/**
	 * Stops both pumps and blocks further input after writing a notice into the terminal.
	 */
	private void handleStreamError()
	{
		inputClosed = true;
		appendOutput("A stream error has occurred. Input, output and error streams " +
		             "will be closed.");
		stderrPump.requestStop();
		stdoutPump.requestStop();
	}
	
	/**
	 * Once disabled, stopSessionIfRunning no longer calls the controller for REMOTE sessions.
	 */
	public void onInterrupt()
	{
		interruptAction.setEnabled(false);
		FrontendSupport.refreshActions();
	}
	
	/**
	 * After this, closing the terminal no longer touches the session.
	 */
	public void clearProcess()
	{
		process = null;
	}
}
