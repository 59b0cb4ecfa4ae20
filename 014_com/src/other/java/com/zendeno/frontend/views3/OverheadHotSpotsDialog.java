/*
 * Presents methods found to have excessive instrumentation overhead, lets the user edit that list,
 * and offers a box to disable auto-tuning. The caller fills the list with addMethods, shows the
 * dialog, then reads getMethods and isAutoTuningDisabled. When the box is ticked and methods
 * remain, a confirmation asks whether the methods should still be added, and cancelling it stops
 * the dialog's confirmation from completing.
 */
package com.zendeno.frontend.views3;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.viewfilter.method.MethodSignature;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.settings.panels.methods.ComponentEditorBase;
import com.zendeno.frontend.settings.panels.methods.SessionMethodSource;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class OverheadHotSpotsDialog extends AbstractDialog
{
    /**
     * Help key for this dialog, pointing at the auto-tuning topic.
     */
    private static final String AUTO_TUNING_KEY = "zendeno.callTree.autoTuning";

    public static final Icon warningIcon = IconLoader.getIcon("excessive_overhead_32.png");

    private ComponentEditorBase methodsPanel;
    private SessionFrame session;
    private JCheckBox disableAutoTuningBox;

    public OverheadHotSpotsDialog(SessionFrame session) {
        super(session.getFrame());
        this.session = session;
        setupDialog();
    }

    /**
     * Hands the list to the editor as its entries; the editor only exists once setupDialog has run
     * in the constructor.
     */
    public void addMethods(List<MethodSignature> methods) {
        methodsPanel.setEntries(methods);
    }

    public List<MethodSignature> getMethods() {
        return methodsPanel.getEntries();
    }

    public boolean isAutoTuningDisabled() {
        return disableAutoTuningBox.isSelected();
    }

    @Override
    protected String getHelpKey() {
        return AUTO_TUNING_KEY;
    }

    @Override
    protected String getDialogTitle() {
        return "Overhead Hot Spots Detected";
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // Created here, together with the checkbox, because createContent places both and needs
        // them built.
        methodsPanel = new ComponentEditorBase(new SessionMethodSource(session), this, false, false, null);
        disableAutoTuningBox = new JCheckBox("Disable auto-tuning");
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]unrel[grow][]"));
        
        // warning icon and explanation
        panel.add(new JLabel(warningIcon), "split, aligny top, gapright 10");
        panel.add(new HtmlTextPane("<html>Some methods with excessive instrumentation overhead have been detected. They are called " +
                "very frequently, their execution times are very short, and the time required for measuring those calls is " +
                "disproportional.<br><br>" +
                "Since they distort the overall picture, ZendeNo recommends that you <b>add these methods to the list of ignored methods</b>." +
                "<br><br>" +
                "You can edit the list of ignored methods in the filter settings section of the session settings."), 
                "growx, wrap");
        
        // list of methods
        panel.add(methodsPanel, "grow, wrap");
        
        // disable auto-tuning box
        panel.add(disableAutoTuningBox);
        
        return panel;
    }

    @Override
    protected int getDialogWidth() {
        return 500;
    }

    @Override
    protected int getDialogHeight() {
        return 500;
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // The box is shown only while auto-tuning is on in the session, since otherwise there
            // is nothing to disable.
            disableAutoTuningBox.setVisible(session.getSessionConf().isAutoTuning());
        }
        
        super.setVisible(b);
    }

    @Override
    protected void initialize() {
        // Asks only when auto-tuning is being disabled and the list is not empty; otherwise
        // confirmation proceeds directly.
        if (disableAutoTuningBox.isSelected() && methodsPanel.getEntryCount() > 0) {
            // show a confirmation dialog
            switch (IconLoader.showOptionDialog(this, "Confirm overhead hot spots",
                    "You have disabled auto-tuning. Do you still wish to add the overhead hot spots\nto the list of ignored methods?",
                    ConfirmChoice.ADD, ConfirmChoice.CANCEL, 3)) {
                // Returning before super.initialize stops the confirmation from completing.
                case CANCEL:
                    return;
                // Empties the list so that no methods are added, then continues with the
                // confirmation.
                case DISCARD:
                    methodsPanel.setEntries(Collections.emptyList());
                    break;
            }
        }
        
        super.initialize();
    }

    /**
     * Choices for the confirmation prompt; toString returns the readable label instead of the
     * constant name.
     */
    private enum ConfirmChoice
    {
        ADD("Add Methods"),
        DISCARD("Discard Methods"),
        CANCEL("Cancel");

        private String label;

        private ConfirmChoice(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
