/*
 * Edits the list of configured JDKs held by an EditorHost's context. Each showing loads that list
 * into a JdkTable. OK writes the table back only when it validates, and Cancel discards the
 * table's changes; isCancelled tells the caller which of the two happened. A name set through
 * setPendingName is offered for configuration the next time the window is activated.
 */
package com.welneria.codeeditor.jdk;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.config.EditorHost;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.OkCancelBaseDialog;
import com.welneria.framework.gui.DialogOption;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog that allows configuration of JRE/JDK instances.
 * 
 * @param <C> the type of JDK (must extend EditorModel)
 */
public class JdkConfigDialog<C extends EditorModel> extends OkCancelBaseDialog {

    private static final int DEFAULT_WIDTH = 700;
    private static final int DEFAULT_HEIGHT = 400;

    /**
     * Read and reset to null by the first window activation after it is set.
     */
    private String pendingJdkName;
    private EditorHost<C> jdkList;
    private String dialogId;
    private JdkTable<C> jdkTable;
    private String hintText;
    /**
     * Set true whenever the dialog is shown and cleared only by a successful OK, so closing the
     * window any other way counts as cancelled.
     */
    private boolean cancelled;

    public JdkConfigDialog(Window owner, EditorHost<C> jdkList, String dialogId, String headerText) {
        super(owner);
        // createMainComponent reads hintText and jdkTable, so both must be set before the dialog
        // content is built.
        hintText = headerText;
        
        init(jdkList, dialogId);
    }

    private void init(EditorHost<C> jdkList, String dialogId) {
        this.jdkList = jdkList;
        this.dialogId = dialogId;
        initDialog();
    }

    public void setPendingName(String name) {
        pendingJdkName = name;
    }
    
    protected String getDialogId() {
        return dialogId;
    }

    @Override
    protected String getDialogTitle() {
        return EditorMessages.getString("configure.jdks.title");
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();
        
        jdkTable = new JdkTable<>(this, jdkList);
        installListeners();
    }
    
    @Override
    protected JComponent createMainComponent() {
        JPanel base = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
        base.add(new JLabel(EditorMessages.getString("available.jdks.label")), "split 2");
        if(hintText != null)
            base.add(new JLabel(hintText));
        base.add(jdkTable, "newline, grow");
        return base;
    }

    private void installListeners() {
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                promptConfigureJdk();
            }
        });
    }
    
    private void promptConfigureJdk() {
        if(pendingJdkName == null)
            return;
        
        // The field is cleared before the alert opens. The activation that follows the alert
        // closing then finds nothing and does not prompt again.
        String pendingName = pendingJdkName;
        pendingJdkName = null;
        DialogOption option = (DialogOption)AppContext.getInstance().showChoiceAlert(this, EditorMessages.getString("configure.jdk.alert"),
            EditorMessages.getTextBuilder( "configure.jdk.message",
                "No JDK is configured for the name\n\n{0}\n\n" +
                "Would you like to configure this JDK?")
                .format(pendingName), DialogOption.YES, DialogOption.NO, 3 );
        if(option == DialogOption.YES) {
            // Retries addJdk while it returns null and the user answers YES to the retry alert. A
            // non-null result or a NO ends the loop.
            while(true) {
                Object editor = jdkTable.addJdk(pendingName);
                if(editor == null && AppContext.getInstance().showChoiceAlert( 
                        this, EditorMessages.getString("configuring.jdk.failed.alert"),
                    EditorMessages.getTextBuilder( "configuring.jdk.failed.message",
                        "The selection was not successful. No JDK is configured for the name\n\n{0}\n\n" +
                        "Would you like to try to configure this JDK again?")
                        .format(pendingName), DialogOption.YES, DialogOption.NO, 3 ) == DialogOption.YES) {
                    continue;
                }
                break;
            }
        }
    }

    @Override
    protected int getPreferredWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    public void setVisible(boolean b) {
        if(b) {
            cancelled = true;
            // The table is reloaded from the context on each showing, so every showing starts from
            // the stored list.
            jdkTable.setJdks(jdkList.getContext().getModels());
        }
        super.setVisible(b);
    }

    @Override
    protected void okPressed() {
        // An invalid table keeps the dialog open with cancelled still true, and nothing is written
        // to the context.
        if(jdkTable.validateTable()) {
            jdkList.getContext().setModels(jdkTable.getJdks());
            cancelled = false;
            super.okPressed();
        }
    }

    @Override
    protected void cancelPressed() {
        jdkTable.discardChanges();
        super.cancelPressed();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
