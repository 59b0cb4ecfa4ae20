/*
 * Dialog that lists methods found to have excessive instrumentation overhead, lets the user edit
 * that list and offers a checkbox to disable auto-tuning. The constructor's initialize2 call
 * drives the framework hooks, which build the method list and checkbox and lay them out under an
 * icon and explanatory text. Callers fill the list with setHotSpots and read back the edited list
 * and the checkbox state with getHotSpots and isAutoTuningDisabled. okPressed may ask for
 * confirmation first and can empty the list or keep the dialog open.
 */
package com.zendeno.frontend.cpu.view;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings.filters.methodselect.MethodFilterModel;
import com.zendeno.frontend.methodselect.SimpleExceptionalPanel;
import com.zendeno.b.a.signature.MethodSpec;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AutoTuningPanel extends AbstractDialog {
    private static final String SETTINGS_KEY = "zendeno.callTree.autoTuning";

    public static final Icon OVERHEAD_ICON = DialogUtil.loadIcon("excessive_overhead_32.png");

    ////// SWING COMPONENTS ///////

    private SimpleExceptionalPanel hotSpotTree;
    private FrontendContext frame;
    private JCheckBox disableCheckBox;

    ///// CONSTRUCTORS ///////

    public AutoTuningPanel(FrontendContext frame) {
        super(frame.getMainFrame());
        this.frame = frame;
        // initialize2() runs the setup hooks, which read frame, so the field must be assigned
        // first.
        initialize2();
    }

    //////// PUBLIC INTERFACE ///////

    public void setHotSpots(List<MethodSpec> hotSpots) {
        // Usable as soon as the constructor returns, because setupComponents has created
        // hotSpotTree by then.
        hotSpotTree.setMethodSpecs(hotSpots);
    }

    public List<MethodSpec> getHotSpots() {
        // Returns the list as edited; it is empty if the user chose discard in okPressed.
        return hotSpotTree.getMethodSpecs();
    }

    public boolean isAutoTuningDisabled() {
        // When the session does not support auto-tuning the checkbox is hidden, so this stays at
        // the unselected default unless set in code.
        return disableCheckBox.isSelected();
    }

    ///// HOOKS //////

    @Override
    protected String getHelpKey() {
        return SETTINGS_KEY;
    }

    @Override
    protected String createTitle() {
        return CpuMessages.getString("overhead.hot.spots.title");
    }

    @Override
    protected void setupComponents() {
        // hotSpotTree and disableCheckBox are created here, not in field initializers, because
        // setupComponents runs from initialize2() in the constructor.
        super.setupComponents();
        hotSpotTree = new SimpleExceptionalPanel(new MethodFilterModel(frame), this, false, false, null);
        disableCheckBox = new JCheckBox(CpuMessages.getString("disable.auto.tuning.checkbox"));
    }

    @Override
    protected JComponent createContentComponent() {
        // One growing column; rows hold the icon with the header, then after an unrelated gap the
        // growing method list, then the checkbox.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]unrel[grow][]"));
        // split keeps the icon and the header text in one cell, with the icon aligned to the top.
        panel.add(new JLabel(OVERHEAD_ICON), "split, aligny top, gapright 10");
        panel.add(
                new HtmlLabel(CpuMessages.getHtml("overhead.hotspots.header",
                        "Some methods with excessive instrumentation overhead have been detected. They are called very frequently, their execution times are very " +
                                "short, and the time required for measuring those calls is disproportional.<p>Since they distort the overall picture, ZendeNo recommends " +
                                "that you <b>add these methods to the list of ignored methods</b>.</p><p>You can edit the list of ignored methods in the filter " +
                                "settings section of the session settings.</p>")),
                "growx, wrap");
        panel.add(hotSpotTree, "grow, wrap");
        panel.add(disableCheckBox);
        return panel;
    }

    @Override
    protected int getBaseWidth() {
        return 500;
    }

    @Override
    protected int getBaseHeight() {
        return 500;
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Evaluated on every show, so the checkbox follows the session configuration current
            // at that moment.
            disableCheckBox.setVisible(frame.getSessionConf().isAutoTuningSupported());
        }
        super.setVisible(b);
    }

    @Override
    protected void okPressed() {
        // Confirmation is asked only when auto-tuning is disabled and at least one method is
        // listed; with zero methods OK closes straight away.
        if (disableCheckBox.isSelected() && hotSpotTree.getMethodCount() > 0) {
            switch (Dialogs
                    .showOptionDialog(this, CpuMessages.getString("confirm.overhead.hot.spots"), CpuMessages.getText("confirm.add.overhead.hot.spots",
                            "You have disabled auto-tuning. Do you still wish to add the overhead hot spots\n" +
                            "to the list of ignored methods?"), HotSpotChoice.ADD, HotSpotChoice.CANCEL, 3)) {
            case CANCEL:
                // Returning before super.okPressed leaves the dialog open.
                return;
            case ADD:
                break;
            case DISCARD:
                // Emptied rather than left, so getHotSpots then reports no methods to add.
                hotSpotTree.setMethodSpecs(Collections.<MethodSpec>emptyList());
                break;
            }
        }

        super.okPressed();
    }

    /**
     * toString returns the localized label instead of the constant name.
     */
    private enum HotSpotChoice {
        ADD(CpuMessages.getString("add.methods.action")),
        DISCARD(CpuMessages.getString("discard.methods.action")),
        /**
         * The cancel text comes from the framework's shared Messages bundle, not from CpuMessages.
         */
        CANCEL(Messages.getString("cancel.action"));

        private final String text;

        HotSpotChoice(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
