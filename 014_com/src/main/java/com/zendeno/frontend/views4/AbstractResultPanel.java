/*
 * A generic dialog built on the script edit dialog: the user picks a method target, the script is
 * compiled against it, and a subclass supplies a typed result. The constructor stores the session
 * provider and frame before calling setupDialog. createButtons builds the ScriptCompiler and the
 * HTML summary pane from those stored fields. setSelection passes the chosen method to both the
 * compiler and the base dialog. initialize only continues into the superclass when the current
 * script compiles. showAndGetResult prepares and shows the dialog, then checks isCanceled to
 * choose between the subclass result and null.
 */
package com.zendeno.frontend.views4;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.script.dialog.ScriptCompiler;
import com.zendeno.frontend.script.dialog.ScriptEditDialog;
import com.zendeno.settings.SessionProvider;
import com.zendeno.classpath.MethodDescriptor2;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractResultPanel<T> extends ScriptEditDialog {

    /**
     * Fixed preferred size of 900 by 400 pixels, returned by getPreferredSize2.
     */
    private static final Dimension defaultSize = new Dimension(900, 400);
    private SessionProvider dataSource;
    private SessionFrame sessionConf;
    private ScriptCompiler detailsPanel;
    /**
     * Index last passed to setSelection; subclasses read it through getSelectedIndex.
     */
    private int selectedIndex;
    /**
     * Pane beside the icon in the summary panel; stripGenerics replaces its text.
     */
    private HtmlTextPane summaryLabel;

    public AbstractResultPanel(CascadingFrame parent, SessionProvider settingValueProvider2, SessionFrame sessionConf) {
        super(parent, settingValueProvider2, settingValueProvider2, settingValueProvider2);
        dataSource = settingValueProvider2;
        this.sessionConf = sessionConf;
        setupDialog();
    }

    public abstract T getResult();

    protected abstract Icon getIcon2();

    @Override
    protected boolean createInstructionsPanel() {
        return false;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // Both objects are created here, not in the constructor, so they stay null until
        // createButtons has run; setSelection, initialize and createSummaryPanel all use them.
        detailsPanel = new ScriptCompiler(dataSource.getProvider(), sessionConf);
        summaryLabel = new HtmlTextPane();
    }

    public void setSelection(int referenceIndex, MethodDescriptor2 methodName){
        selectedIndex = referenceIndex;
        detailsPanel.setTarget(methodName);
        setMethodSelection(methodName);
    }

    protected void stripGenerics(String classes){
        summaryLabel.setText(classes);
    }

    protected int getSelectedIndex(){
        return selectedIndex;
    }

    protected ScriptCompiler getDetailsPanel(){
        return detailsPanel;
    }

    @Override
    protected void initialize() {
        // The script is compiled against the target set in setSelection; on failure
        // super.initialize is skipped and the dialog stays as it is.
        boolean ok = detailsPanel.compile(getScriptText(), this);
        if(ok){
            super.initialize();
        }
    }

    @Override
    protected Dimension getPreferredSize2() {
        return defaultSize;
    }

    @Override
    protected void customizePanel(JPanel panel) {
        panel.add(createSummaryPanel());
        super.customizePanel(panel);
    }

    private JPanel createSummaryPanel(){
        // No insets, one column for the icon, an unrelated gap, and a growing column for the
        // summary text.
        JPanel labelPanel = new JPanel(new MigLayout("insets 0", "[]unrel[grow]", "[]"));
        labelPanel.add(new JLabel(getIcon2()), "aligny top");
        labelPanel.add(summaryLabel, "growx, aligny top, gaptop 4");
        labelPanel.setBorder(BorderFactory.createTitledBorder(""));
        return labelPanel;
    }

    public T showAndGetResult(){
        prepareDialog();
        setVisible(true);
        // A canceled dialog yields null, as does a subclass whose getResult returns null.
        if(!isCanceled()){
            return getResult();
        } else {
            return null;
        }
    }
}
