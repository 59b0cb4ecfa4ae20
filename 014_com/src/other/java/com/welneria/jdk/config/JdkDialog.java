/*
 * Dialog for editing the JDK list in a JdkTable. setVisible(true) loads copies of the
 * environment's JDKs, so edits stay in the table until initialize commits them and writes the
 * table's list back to the environment. cancelAndHide discards pending cell edits. A pending name
 * set before showing is consumed on the next window activation, when the user is offered to add a
 * JDK under that name.
 */
package com.welneria.jdk.config;

import com.welneria.editor.javacode.model.ClassPathBuilder;
import com.welneria.editor.javacode.model.EnvironmentProvider;
import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.YesNo;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JdkDialog<C extends ClassPathBuilder>
	extends AbstractDialog
{
	private final static int		WIDTH	= 700;
	private final static int		HEIGHT	= 400;

	/**
	 * Set by the caller before showing and cleared the first time the window is activated, so the
	 * offer is made at most once per setting.
	 */
	private String					pendingJdkName;
	private EnvironmentProvider<C>	jdkProvider;
	private String					title;

	private JdkTable<C>				jdkList;

	public JdkDialog(Window parent, EnvironmentProvider<C> jdkProvider, String title)
	{
		super(parent);
		// Fields are assigned before initialize2 runs, so code called from it can read jdkProvider
		// and title.
		initialize(jdkProvider, title);
	}

	private void initialize(EnvironmentProvider<C> jdkProvider, String title)
	{
		this.jdkProvider = jdkProvider;
		this.title = title;
		initialize2();
	}

	public void setPendingJdkName(String pendingJdkName)
	{
		this.pendingJdkName = pendingJdkName;
	}

	@Override
	protected String getHelpKey()
	{
		return title;
	}

	@Override
	protected String getDialogTitle()
	{
		return "Configure JDKs";
	}

	@Override
	protected void createButtons()
	{
		super.createButtons();
		// The table is created here, before computeSize places it in the content panel.
		jdkList = new JdkTable<>(this, jdkProvider);
	}

	@Override
	protected JComponent computeSize()
	{
		// Two rows: the heading with its help text, then the table, which takes the extra height.
		JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
		panel.add(new JLabel("Available JDKs for code completion and script compilation:"), "split 2");
		panel.add(new ComponentGroup(
			"The runtime libraries of the design time JDK are used for code completion and script compilation."
				+ " If you configure a Javadoc location, you get context sensitive Javadoc display for standard Java classes.<p>You can override this default JDK for each session in the \"Code Editor &amp; Compilation\" settings.</p>"));
		panel.add(jdkList, "grow");
		return panel;
	}

	@Override
	protected void addListeners()
	{
		super.addListeners();
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowActivated(WindowEvent ev)
			{
				// Runs on every activation, and is a no-op unless a pending name is set.
				getLayoutConstraints();
			}
		});
	}

	// offers to configure a JDK for a name that is referenced but not configured
	private void getLayoutConstraints()
	{
		if (pendingJdkName == null)
			return;
		String name = pendingJdkName;
		// Cleared before the option dialog opens, because closing it reactivates this window and
		// would otherwise ask again.
		pendingJdkName = null;
		if (FrameworkApplication.getInstance().showOptionDialog(this, "Configure JDK",
			"No JDK is is configured for the name\n\n" + name
				+ "\n\nWould you like to configure this JDK?", YesNo.YES, YesNo.NO,
				JOptionPane.QUESTION_MESSAGE) == YesNo.YES)
		{
			do
			{
				// addJdk returns null when the chooser is cancelled or the home is invalid; the
				// user is asked to retry until they decline.
				if (jdkList.addJdk(name) != null)
					return;
			}
			while (FrameworkApplication.getInstance().showOptionDialog(this, "Configuring JDK failed",
				"The selection was not successful. No JDK is is configured for the name\n\n"
					+ name + "\n\nWould you like to try to configure this JDK again?",
					YesNo.YES, YesNo.NO,
					JOptionPane.QUESTION_MESSAGE) == YesNo.YES);
		}
	}

	@Override
	protected int getDefaultWidth()
	{
		return WIDTH;
	}

	@Override
	protected int getDefaultHeight()
	{
		return HEIGHT;
	}

	@Override
	public void setVisible(boolean b)
	{
		if (b)
			jdkList.setJdks(jdkProvider.getEnvironment().getJdks());
		super.setVisible(b);
	}

	@Override
	protected void initialize()
	{
		// If a cell edit fails validation, the environment is untouched and super.initialize is
		// not called.
		if (jdkList.commitEdits())
		{
			jdkProvider.getEnvironment().setJdks(jdkList.getJdks());
			super.initialize();
		}
	}

	@Override
	protected void cancelAndHide()
	{
		jdkList.cancelEdits();
		super.cancelAndHide();
	}
}
