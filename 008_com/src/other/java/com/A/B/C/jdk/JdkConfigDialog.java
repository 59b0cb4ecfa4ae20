/*
 * Dialog for editing the list of JDKs in a JdkTablePanel. Each time it is shown, the panel is
 * loaded from the registry; accept saves the panel's list back only if the panel allows it. A name
 * set with setPendingName makes the first window activation ask whether to configure that JDK. A
 * yes opens JdkTablePanel.addJdk, which is retried as long as the user keeps agreeing.
 */
package com.A.B.C.jdk;

import com.app.common.AppContext;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.YesNo;
import com.app.common.ui.NoteComponent;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.AbstractDialog;
import com.app.editor.code.model.JdkInfo;
import com.app.editor.code.model.JdkRegistry;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JdkConfigDialog<C extends JdkInfo> extends AbstractDialog
{
    private static final int DEFAULT_WIDTH = 700;
    private static final int DEFAULT_HEIGHT = 400;
    /**
     * Name of a JDK to offer for configuration on the next activation; null means nothing is
     * pending.
     */
    private String pendingName;
    private JdkRegistry<C> jdkRegistry;

    private String title;
    private JdkTablePanel<C> jdkPanel;

    /**
     * Owners other than a BaseFrame are cast to BaseDialog, so any other window type fails here.
     */
    public static <C extends JdkInfo> JdkConfigDialog<C> create(
            Window owner, JdkRegistry<C> jdkRegistry, String title)
    {
        if(owner instanceof BaseFrame) {
            return new JdkConfigDialog<C>((BaseFrame) owner, jdkRegistry, title);
        }
        else {
            return new JdkConfigDialog<C>((BaseDialog) owner, jdkRegistry, title);
        }
    }

    private JdkConfigDialog(BaseFrame owner, JdkRegistry<C> jdkRegistry, String title)
    {
        super(owner);
        initialize(jdkRegistry, title);
    }

    private JdkConfigDialog(BaseDialog owner, JdkRegistry<C> jdkRegistry, String title)
    {
        super(owner);
        initialize(jdkRegistry, title);
    }

    /**
     * createComponents reads jdkRegistry, so the fields are assigned before initialize2 sets up
     * the dialog.
     */
    private void initialize(JdkRegistry<C> jdkRegistry, String title)
    {
        this.jdkRegistry = jdkRegistry;
        this.title = title;

        initialize2();
    }

    public void setPendingName(String jdkName)
    {
        this.pendingName = jdkName;
    }

    @Override
    protected String getDialogTitle()
    {
        return title;
    }

    @Override
    protected String getSubtitle()
    {
        return "Configure JDKs";
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        // The panel is created after the base components and reads the same registry as the
        // dialog.
        jdkPanel = new JdkTablePanel<C>(this, jdkRegistry);
    }

    @Override
    protected JComponent createContent()
    {
        JPanel contentPanel = new JPanel(new MigLayout("wrap", "[grow, fill]", "[]para[grow, fill]"));
        contentPanel.add(new NoteComponent(
                "The runtime libraries of the design time JDK are used for code completion "
                        + "and script compilation. If you configure a Javadoc location, you get context sensitive "
                        + "Javadoc display for standard Java classes."));
        contentPanel.add(jdkPanel);
        return contentPanel;
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        // Activation fires every time the window regains focus; promptForMissingJdk acts only
        // while a name is pending.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowActivated(WindowEvent e)
            {
                promptForMissingJdk();
            }
        });
    }

    /*
     * Offers once to configure the JDK whose name was set as pending, and repeats the offer while the selection fails.
     */
    private void promptForMissingJdk()
    {
        if(pendingName == null) return;
        
        String jdkName = pendingName;
        // Cleared before asking, so the activation that follows the question dialog closing does
        // not ask again.
        pendingName = null;

        YesNo option = (YesNo) AppContext.getInstance().askQuestion(this,
                                                                   "<html>No JDK is is configured for the name<br><br><b>" + jdkName +
                                                                           "</b><br><br>Would you like to configure this JDK?", YesNo.YES,
                                                                   YesNo.NO, JOptionPane.QUESTION_MESSAGE);
        if(option == YesNo.YES) {
            // addJdk returns null when the directory choice is cancelled or the directory holds no
            // valid JVM; each failure asks again, and any answer but yes stops.
            while(jdkPanel.addJdk(jdkName) == null) {
                option = (YesNo) AppContext.getInstance()
                        .askQuestion(
                                     this,
                                     "<html>The selection was not successful. No JDK is is configured for the name<br><br><b>"
                                             + jdkName +
                                             "</b><br><br>Would you like to try to configure this JDK again?", YesNo.YES,
                                     YesNo.NO, JOptionPane.QUESTION_MESSAGE);
                if(option != YesNo.YES) return;
            }
        }
    }

    @Override
    protected int getDefaultWidth()
    {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight()
    {
        return DEFAULT_HEIGHT;
    }

    @Override
    public void setVisible(boolean visible)
    {
        if(visible) {
            // Reloading on show drops unsaved rows from an earlier cancelled session.
            jdkPanel.setJdks(jdkRegistry.getConfig().getJdks());
        }

        super.setVisible(visible);
    }

    @Override
    protected void accept()
    {
        // When canApply refuses, nothing is saved and the dialog stays open.
        if(jdkPanel.canApply()) {
            jdkRegistry.getConfig().saveJdks(jdkPanel.getJdks());
            super.accept();
        }
    }

    @Override
    protected void cancel()
    {
        // Editing is stopped before cancelling so an open cell editor is closed too.
        jdkPanel.stopEditing();
        super.cancel();
    }
}
