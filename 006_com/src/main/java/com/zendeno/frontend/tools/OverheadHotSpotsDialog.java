/*
 * Dialog that shows methods with excessive instrumentation overhead and lets the user confirm
 * adding them to the ignored method list. beforeBuild creates the method panel and the auto-tune
 * box before createContent places them. As the panel's MethodSelectionHost, the dialog maps
 * getProbes and setClassPath onto the session's ignored methods. Showing the dialog reveals the
 * auto-tune box only when the session auto-tunes instrumentation, and confirm asks once more when
 * that box is checked while methods remain.
 */
package com.zendeno.frontend.tools;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.OkCancelDialog;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.config.intercept.methods.MethodInterceptPanel;
import com.zendeno.frontend.config.intercept.methods.MethodSelectionHost;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class OverheadHotSpotsDialog extends OkCancelDialog implements MethodSelectionHost {
    /**
     * Serves both as the help key and, through getDialogTitle, as the host's dialog title.
     */
    private static final String SETTINGS_KEY = "zendeno.sessions.filters.ignored";
    public static final Icon OVERHEAD_ICON = FrontendUtil.loadImage("excessive_overhead_32.png");

    private MethodInterceptPanel hotSpotList;
    private FrontendFrame session;
    private JCheckBox autoTuneCheckBox;

    public OverheadHotSpotsDialog(FrontendFrame session) {
        super(session.getWindowHandle());
        this.session = session;
        buildDialog();
    }

    public void setIgnoredMethods(List items) {
        hotSpotList.setItems(items);
    }

    public List getIgnoredMethods() {
        return hotSpotList.getItems();
    }

    /**
     * A checked box means auto-tuning is to be disabled.
     */
    public boolean isAutoTuningDisabled() {
        return autoTuneCheckBox.isSelected();
    }

    @Override
    protected String getHelpKey() {
        return SETTINGS_KEY;
    }

    @Override
    protected String getDialogTitle2() {
        return "Overhead Hot Spots Detected";
    }

    @Override
    protected void beforeBuild() {
        super.beforeBuild();
        hotSpotList = new MethodInterceptPanel(this, false, false, null);
        autoTuneCheckBox = new JCheckBox("Disable auto-tuning");
    }

    @Override
    protected JComponent createContent() {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0", "[grow]", "[]unrel[grow][]"));
        contentPanel.add(new JLabel(OVERHEAD_ICON), "split, aligny top, gapright 10");
        contentPanel.add(new DetailLabel("<html>Some methods with excessive instrumentation overhead have been detected. They are called very frequently, their execution times are very short, " +
                "and the time required for measuring those calls is disproportional." +
                "<br><br>Since they distort the overall picture, ZendeNo recommends that you <b>add these methods to the list of ignored methods</b>." +
                "<br><br>You can edit the list of ignored methods in the filter settings section of the session settings."), "growx, wrap");
        contentPanel.add(hotSpotList, "grow, wrap");
        contentPanel.add(autoTuneCheckBox);
        return contentPanel;
    }

    @Override
    protected int getContentWidth() {
        return 500;
    }

    @Override
    protected int getContentHeight() {
        return 500;
    }

    @Override
    public List getProbes() {
        // The panel reads the session's current ignored methods through this host method.
        return session.getSession2().getIgnoredMethods().getMethods();
    }

    @Override
    public void setClassPath(List classPath) {
        // Replaces the session's ignored methods with the list the panel passes in.
        session.getSession2().getIgnoredMethods().setMethods(classPath);
    }

    @Override
    public AppDialog getParentWindow() {
        return this;
    }

    @Override
    public FrontendFrame getSession() {
        return session;
    }

    @Override
    public void setDirty(boolean dirty) {
        // nothing to do
    }

    @Override
    public String getDuplicateMessage() {
        // Throws UnsupportedOperationException whenever the panel asks for a duplicate message.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDialogTitle() {
        // Returns the help key; the visible heading comes from getDialogTitle2.
        return getHelpKey();
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Recomputed on each show, so a change to the session's auto-tune setting takes effect
            // the next time the dialog opens.
            autoTuneCheckBox.setVisible(session.getSession2().isAutoTuneInstrumentation());
        }
        super.setVisible(b);
    }

    @Override
    protected void confirm()
    {
        // Asks only when auto-tuning is being disabled and the panel still lists methods;
        // otherwise confirmation goes straight through.
        if (autoTuneCheckBox.isSelected() && hotSpotList.getItemCount() > 0) {
            OverheadChoice choice = (OverheadChoice) FrontendUtil.askEnumOption(this, "<html>You have disabled auto-tuning. Do you still wish to add the overhead hot spots" +
                    "<br>to the list of ignored methods?", OverheadChoice.ADD, OverheadChoice.CANCEL, 3);
            // CANCEL returns before super.confirm, DISCARD empties the panel first, and ADD falls
            // through to confirm with the list unchanged.
            switch (choice) {
                case CANCEL:
                    return;
                case DISCARD:
                    hotSpotList.setItems(Collections.emptyList());
                    break;
            }
        }
        super.confirm();
    }
}
