package com.welneria.jdk.settings;

import com.welneria.editor.settings.SettingsHolder;
import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.YesNo;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for configuring the list of JDKs.
 */
public class JdkConfigDialog
    extends OkCancelDialog
{
    private static final int WIDTH  = 700;
    private static final int HEIGHT = 400;

    private String           pendingJdkName;
    private SettingsHolder jdkRegistry;
    private String           dialogName;
    private JdkTableModel jdkTable;

    /**
     * Create a new instance of this class.
     *
     * @param owner  Position relative to this
     * @param jdkRegistry      data for the panel
     * @param title  name returned by getHelpKey
     */
    public static JdkConfigDialog create(Window owner, SettingsHolder jdkRegistry, String title)
    {
        // Any owner that is not an AppFrame must be an AppDialog, or the cast fails.
        if (owner instanceof AppFrame)
        {
            return new JdkConfigDialog((AppFrame) owner, jdkRegistry, title);
        }
        else
        {
            return new JdkConfigDialog((AppDialog) owner, jdkRegistry, title);
        }
    }

    /**
     * Constructor
     *
     * @param owner Position relative to this
     * @param jdkRegistry      data for the panel
     * @param title name returned by getHelpKey
     */
    private JdkConfigDialog(AppFrame owner, SettingsHolder jdkRegistry, String title)
    {
        super(owner);

        initialize(jdkRegistry, title);
    }

    /**
     * Constructor
     *
     * @param owner Position relative to this
     * @param jdkRegistry      data for the panel
     * @param title name returned by getHelpKey
     */
    private JdkConfigDialog(AppDialog owner, SettingsHolder jdkRegistry, String title)
    {
        super(owner);

        initialize(jdkRegistry, title);
    }

    /**
     * Common constructor initialization code.
     * 
     * @param jdkRegistry      data for the panel
     * @param title name returned by getHelpKey
     */
    private void initialize(SettingsHolder jdkRegistry, String title)
    {
        this.jdkRegistry = jdkRegistry;
        dialogName     = title;

        buildDialog();
    }

    /**
     * Set the pending JDK.
     *
     * @param pendingJdkName the pending JDK name
     */
    public void setPendingJdkName(String pendingJdkName)
    {
        this.pendingJdkName = pendingJdkName;
    }

    protected String getHelpKey()
    {
        return dialogName;
    }

    protected String getDialogTitle2()
    {
        return "Configure JDKs";
    }

    /**
     * Create the base components and the JDK table.
     */
    protected void createButtons()
    {
        super.createButtons();

        // The table is created here instead of in the constructor because createContent needs it.
        jdkTable = new JdkTableModel(this, jdkRegistry);
    }

    /**
     * Create the content and return it.
     *
     * @return the content for this dialog
     */
    protected JComponent createContent()
    {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow, fill]", "[]para[grow, fill]"));

        panel.add(new WrappingTextLabel("The runtime libraries of the design time JDK are used for code completion " +
                                        "and script compilation. If you configure a Javadoc location, you get context sensitive " +
                                        "Javadoc display for standard Java classes."));
        panel.add(jdkTable);

        return panel;
    }

    /**
     * Register listeners with any buttons or components.
     */
    protected void addListeners()
    {
        super.addListeners();

        addWindowListener(new DialogActivationListener(this));
    }

    /**
     * Ask the user whether to configure the pending JDK.
     */
    final void promptPendingJdk()
    {
        if (pendingJdkName == null)
        {
            return;
        }

        String name = pendingJdkName;

        pendingJdkName = null;

        YesNo yesNo =(YesNo)AppFramework.getInstance().askOption(this,
            "<html>No JDK is is configured for the name<br><br><b>" + name +
            "</b><br><br>Would you like to configure this JDK?",
            YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE);

        if (yesNo == YesNo.YES)
        {
            // addJdk returns null when the chooser is cancelled or the directory holds no JRE or
            // JDK; the user may retry until success or a refusal.
            while (jdkTable.addJdk(name) == null)
            {
                if (AppFramework.getInstance().askOption(this,
                    "<html>The selection was not successful. No JDK is is configured for the name<br><br><b>" + name +
                    "</b><br><br>Would you like to try to configure this JDK again?",
                    YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE) != YesNo.YES)
                {
                    break;
                }
            }
        }
    }

    /**
     * Get the dialog width.
     *
     * @return the dialog width
     */
    protected int getContentWidth()
    {
        return WIDTH;
    }

    /**
     * Get the dialog height.
     *
     * @return the dialog height
     */
    protected int getContentHeight()
    {
        return HEIGHT;
    }

    /**
     * Toggle the visibility of the dialog.
     * 
     * @param visible
     *        true to make the dialog visible
     */
    public void setVisible(boolean visible)
    {
        // The rows are rebuilt from the stored list each time the dialog opens, so earlier unsaved
        // edits are dropped.
        if (visible)
        {
            jdkTable.setRows2(jdkRegistry.getEditorSettings().getClasspathEntries());
        }

        super.setVisible(visible);
    }

    /**
     * Store the edited JDKs if editing could be stopped.
     */
    protected void cancel()
    {
        // Closing only goes ahead when the cell editor can commit; otherwise the dialog stays
        // open.
        if (jdkTable.stopEditing())
        {
            jdkRegistry.getEditorSettings().setClasspathEntries(jdkTable.getJdks());
            super.cancel();
        }
    }

    /**
     * Cancel cell editing before leaving the dialog.
     */
    protected void confirm()
    {
        // The active cell edit is discarded, not committed, before confirming.
        jdkTable.cancelEditing();
        super.confirm();
    }
}
