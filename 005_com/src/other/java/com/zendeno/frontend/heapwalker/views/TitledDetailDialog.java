/*
 * An abstract script-editing dialog that puts a header, made of a subclass icon and an HTML title,
 * above the base dialog content. showNode records the tab, passes the method to the
 * ViewScriptManager and sets it as the target. onAccept closes the dialog only when the manager
 * compiles the script without error. showAndGetResult prepares and shows the dialog, then returns
 * the subclass's reloadTarget, or null when the dialog was cancelled.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.scripteditor.ScriptEditDialog;
import com.zendeno.frontend.scripteditor.ViewScriptManager;
import com.zendeno.settings.SessionSettings;
import com.zendeno.classpath.ScriptMethod;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class TitledDetailDialog<T> extends ScriptEditDialog {
    private static final Dimension DEFAULT_SIZE = new Dimension(900, 400);

    private SessionSettings snapshot;
    private FrontendContext frontend;
    private ViewScriptManager viewModel;
    private int selectedTab;
    private HtmlLabel titleLabel;

    public TitledDetailDialog(BaseFrame profileFrame, SessionSettings snapshot, FrontendContext frontend) {
        // The same settings object is passed to all three base parameters.
        super(profileFrame, snapshot, snapshot, snapshot);

        this.snapshot = snapshot;
        this.frontend = frontend;

        // initComponents reads snapshot and frontend, so it must not run before these assignments.
        initDialogContent();
    }

    public abstract T reloadTarget();

    protected boolean updateUndoRedo() {
        return false;
    }

    protected void initComponents() {
        super.initComponents();

        viewModel = new ViewScriptManager(snapshot.getProvider(), frontend);
        titleLabel = new HtmlLabel();
    }

    public void showNode(int tab, ScriptMethod method) {
        selectedTab = tab;
        viewModel.setMethod(method);
        setTarget(method);
    }

    protected void setTitleText(String shortLocationDesc) {
        titleLabel.setText(shortLocationDesc);
    }

    protected int getSelectedTab() {
        return selectedTab;
    }

    protected ViewScriptManager getViewModel() {
        return viewModel;
    }

    /**
     * A failed compile leaves the dialog open, because the base accept is skipped.
     */
    protected void onAccept() {
        if (viewModel.compile(getScript(), this)) {
            super.onAccept();
        }
    }

    protected Dimension getDialogSize() {
        return DEFAULT_SIZE;
    }

    protected abstract Icon createIcon();

    protected void fillPanel(JPanel panel) {
        panel.add(createHeaderPanel());
        super.fillPanel(panel);
    }

    private JPanel createHeaderPanel() {
        // The icon sits in a fixed column and the title in a growing column, with an unrelated gap
        // between them.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]unrel[grow]", "[]"));
        panel.add(new JLabel(createIcon()), "aligny top");
        panel.add(titleLabel, "growx, aligny top, gaptop 4");
        panel.setBorder(getSectionBorder());
        return panel;
    }

    /**
     * @return null if cancelled
     */
    public T showAndGetResult() {
        // The result is read only after setVisible returns, and reloadTarget is called only when
        // the dialog was not cancelled.
        prepareDialog();
        setVisible(true);
        if (!isCancelled()) {
            return reloadTarget();
        }
        return null;
    }
}
