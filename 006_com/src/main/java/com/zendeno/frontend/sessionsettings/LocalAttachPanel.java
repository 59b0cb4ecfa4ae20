/*
 * Edits a session's local attach options: three check boxes choosing which kinds of local JVMs the
 * selection dialog lists. loadFrom copies the session's three show flags into the boxes,
 * validateInput requires at least one box, and applyTo writes the flags back.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.session.Session;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel for local attach session configurations.
 */
public class LocalAttachPanel extends SettingsPanel {
    public LocalAttachPanel(SessionSettingsPanel parent) {
        super(parent);
    }

    @Override
    public void loadFrom(Session config) {
        super.loadFrom(config);
        notProfiledBox.setSelected(config.isShowUnprofiledJvms());
        profiledBox.setSelected(config.isShowProfiledJvms());
        busyBox.setSelected(config.isShowBusyJvms());
    }

    @Override
    public boolean applyTo(Session config, boolean sessionStart) {
        config.setShowUnprofiledJvms(notProfiledBox.isSelected());
        config.setShowProfiledJvms(profiledBox.isSelected());
        config.setShowBusyJvms(busyBox.isSelected());
        // Reports success unconditionally; the all-unchecked state is rejected only in
        // validateInput.
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        notProfiledBox = new JCheckBox("Not profiled");
        profiledBox = new JCheckBox("Profiled");
        busyBox = new JCheckBox("Busy and cannot be attached to");
    }

    @Override
    public boolean validateInput() {
        // Fails when all three boxes are unchecked, passing the message and the first box to
        // addTitledComponent; any single checked box passes.
        if (!notProfiledBox.isSelected() && !profiledBox.isSelected() && !busyBox.isSelected()) {
            addTitledComponent("Please select at least one type of JVMs to show in the selection dialog.", notProfiledBox);
            return false;
        }
        return true;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        SwingUtils.setTitledBorder(this, "Local Attach Settings");

        // Two wrapping columns: the description spans both, and the label sits in the first column
        // beside the first box. "skip" leaves the first column empty so the other two boxes line
        // up under the first. The row constraints put a paragraph gap below the description.
        setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));

        add(new DetailLabel("When you start this session, a list of locally started JVMs is shown. " +
                "The profiling agent will be loaded in the selected JVM if necessary. If a JVM is not " +
                "listed, because it was started as a different user,  please invoke the <tt>jpenable</tt> " +
                "command line utility."), "spanx, growx");

        add(new JLabel("Show JVMs that are: "));
        add(notProfiledBox);
        add(profiledBox, "skip");
        add(busyBox, "skip");
    }

    private JCheckBox notProfiledBox, profiledBox, busyBox;
}
