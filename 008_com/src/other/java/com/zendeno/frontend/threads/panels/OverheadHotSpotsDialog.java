/*
 * Dialog that lists methods found to have excessive instrumentation overhead, lets the user edit
 * that list and offers a checkbox to disable auto-tuning. Construction runs initialize2(), which
 * creates methodList and the checkbox through createComponents(). The dialog also serves as the
 * MethodListOwner of its own list panel and forwards ignored method names to the session behind
 * the main window. On accept, a ticked checkbox with a non-empty list brings up a prompt that can
 * keep the dialog open, empty the list, or leave it unchanged.
 */
package com.zendeno.frontend.threads.panels;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.methodselect.MethodListOwner;
import com.zendeno.frontend.methodselect.MethodListPanel;
import com.zendeno.interception.hook.MethodSignature;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.AbstractDialog;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class OverheadHotSpotsDialog extends AbstractDialog implements MethodListOwner {
    /**
     * Returned by getSettingsKey() and reused by getListSettingsKey(), so the dialog and its
     * method list share one key.
     */
    private static final String SETTINGS_KEY = "zendeno.sessions.filters.ignored";
    /**
     * Loaded once for the class and shown beside the message by createContent().
     */
    public static final Icon overheadIcon = GuiHelper.loadIcon("excessive_overhead_32.png");

    private MethodListPanel methodList;
    private MainWindow session;
    private JCheckBox autoTuningCheckBox;

    public OverheadHotSpotsDialog(MainWindow session) {
        // initialize2() calls createComponents(), so methodList and autoTuningCheckBox
        // are null until that call returns.
        super(session.getFrame());
        this.session = session;
        initialize2();
    }

    /**
     * Replaces the list shown in the panel; methodList exists once the constructor has returned.
     */
    public void setIgnoredMethods(List<MethodSignature> ignoredMethods) {
        methodList.setMethods(ignoredMethods);
    }

    public List<MethodSignature> getIgnoredMethods() {
        return methodList.getMethods();
    }

    /**
     * Reports the checkbox state. While setVisible keeps the checkbox hidden it retains its state,
     * which starts unselected.
     */
    public boolean isAutoTuningDisabled() {
        return autoTuningCheckBox.isSelected();
    }

    @Override
    protected String getSettingsKey() {
        return SETTINGS_KEY;
    }

    @Override
    protected String getDialogTitle() {
        return "Overhead Hot Spots Detected";
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        methodList = new MethodListPanel(this, false, false, null);
        autoTuningCheckBox = new JCheckBox("Disable auto-tuning");
    }

    @Override
    protected JComponent createContent() {
        // One growing column with three rows: icon plus message, the method list taking spare
        // height, and the checkbox, with an unrelated-component gap after the first row.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]",
                "[]unrel[grow][]"));
        // split puts the icon and the message in the same cell, the icon aligned to the top with a
        // 10 pixel gap before the text.
        panel.add(new JLabel(overheadIcon), "split, aligny top, gapright 10");
        panel.add(
                new HtmlPane(
                        "<html>Some methods with excessive instrumentation overhead have been " +
                                "detected. They are called very frequently, their execution times are very short, and the time " +
                                "required for measuring those calls is disproportional.<br><br>" +
                                "Since they distort the overall picture, ZendeNo recommends that you <b>add these methods to " +
                                "the list of ignored methods</b>.<br><br>You can edit the list of ignored methods " +
                                "in the filter settings section of the session settings."),
                "growx, wrap");
        panel.add(methodList, "grow, wrap");
        panel.add(autoTuningCheckBox);
        return panel;
    }

    @Override
    protected int getDefaultWidth() {
        // The default size is 500 by 500.
        return 500;
    }

    @Override
    protected int getDefaultHeight() {
        return 500;
    }

    @Override
    public List<String> getIgnoredMethodNames() {
        // Ignored method names are read from and written to the main window's session, not kept in
        // the dialog.
        return session.getSession().getIgnoredMethodNames();
    }

    @Override
    public void setIgnoredMethodNames(List<String> ignoredMethods) {
        session.getSession().setIgnoredMethodNames(ignoredMethods);
    }

    @Override
    public BaseDialog getDialog() {
        return this;
    }

    @Override
    public MainWindow getMainWindow() {
        return session;
    }

    @Override
    public void setBusy(boolean busy) {
    }

    @Override
    public String getLabel() {
        // Any call to getLabel() throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getListSettingsKey() {
        return getSettingsKey();
    }

    @Override
    public void setVisible(boolean visible) {
        // Each time the dialog is shown, the checkbox's visibility follows whether the session
        // supports auto-tuning. Hiding the dialog leaves the checkbox unchanged.
        if (visible) {
            autoTuningCheckBox.setVisible(session.getSession().isAutoTuneSupported());
        }

        super.setVisible(visible);
    }

    @Override
    protected void accept() {
        // The prompt appears only when the checkbox is ticked and at least one method is listed;
        // otherwise the dialog accepts directly.
        if (autoTuningCheckBox.isSelected() && methodList.getMethodCount() > 0) {
            // The prompt lists ADD and CANCEL, while DISCARD is still handled below. The 3 is
            // passed to selectEnum as is. ADD falls through to super.accept() with the list
            // unchanged.
            switch (GuiHelper.selectEnum(this, "<html>You have disabled auto-tuning. Do you still wish to add the overhead hot spots<br>" +
                    "to the list of ignored methods?", OverheadChoice.ADD, OverheadChoice.CANCEL, 3)) {
                case CANCEL:
                    // Cancel returns without calling super.accept(), so the dialog stays open.
                    return;
                case DISCARD:
                    // Emptying the list before super.accept() means no methods are added, yet the
                    // dialog still closes.
                    methodList.setMethods(Collections.<MethodSignature>emptyList());
                    break;
            }
        }

        super.accept();
    }

    /**
     * Each constant's toString() is its label, so ADD prints as "Add Methods" and CANCEL as
     * "Cancel".
     */
    private enum OverheadChoice {
        ADD("Add Methods"),
        DISCARD("Discard Methods"),
        CANCEL("Cancel");
        private String label;

        OverheadChoice(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
