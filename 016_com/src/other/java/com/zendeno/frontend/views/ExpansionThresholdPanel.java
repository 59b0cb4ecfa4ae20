/*
 * Extends the tree expansion dialog with a titled section holding a checkbox that enables an
 * expansion threshold and a spinner for its value. The components are created in createComponents,
 * which must run before bindListeners and createPanel because both use the checkbox and the set of
 * dependent components. createDepthGroup reports the chosen threshold, or 0 when the checkbox is
 * cleared.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.HelpLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tree.expansion.ExpansionDialog;
import com.zendeno.frontend.tree.expansion.TreeViewPanel;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class ExpansionThresholdPanel extends ExpansionDialog {
    /**
     * Initial value of the threshold spinner.
     */
    private static final int DEFAULT_THRESHOLD = 5;

    private JCheckBox expansionCheckBox;
    private JSpinner thresholdSpinner;
    /**
     * The label, spinner, suffix and help label, which are enabled only while the checkbox is
     * selected.
     */
    private Set<JComponent> dependentComponents;

    public ExpansionThresholdPanel(CallTreeView settings) {
        super(settings);
    }

    public int createDepthGroup() {
        // Example: with the box checked and the spinner at 5 this returns 5; unchecked, it returns
        // 0 whatever the spinner shows.
        return expansionCheckBox.isSelected() ? (Integer) ComponentBinder.getSpinnerValue(thresholdSpinner) : 0;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        dependentComponents = new HashSet<JComponent>();
        // Starts selected, so the dependent components begin enabled without a first call to
        // updateEnabledState.
        expansionCheckBox = new JCheckBox(CommonMessages.getString("use.expansion.threshold.checkbox"), true);
        thresholdSpinner = createSpinner(4, 1, 1000, DEFAULT_THRESHOLD);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        expansionCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateEnabledState();
            }
        });
    }

    private void updateEnabledState() {
        boolean selected = expansionCheckBox.isSelected();
        for (JComponent component : dependentComponents) {
            component.setEnabled(selected);
        }
    }

    @Override
    protected JPanel createPanel() {
        JPanel p = super.createPanel();
        p.add(createDetailPanel());
        return p;
    }

    private JPanel createDetailPanel() {
        JPanel expansionPanel = ComponentBinder.createTitledPanel(CommonMessages.getString("expansion.detail.title"));
        // Two columns, the second growing. The checkbox spans both; the indented label, the
        // spinner and the suffix share the next row, which "wrap" ends. The help label skips the
        // first column at width 300.
        expansionPanel.setLayout(new MigLayout("insets 0", "[][grow]", "[][][]"));
        expansionPanel.add(expansionCheckBox, "spanx");
        expansionPanel.add(registerDependent(new JLabel(FrontendMessages.getMessage("threshold.label"))), "gapleft " + indentGap);
        expansionPanel.add(registerDependent(thresholdSpinner), "split");
        expansionPanel.add(registerDependent(new JLabel(CommonMessages.getString("per.mille.suffix"))), "gapleft unrel, wrap");
        expansionPanel.add(registerDependent(new HelpLabel(getInfoText())), "w 300, skip");
        return expansionPanel;
    }

    /**
     * Adds the component to the set the checkbox toggles and returns it, so the call can wrap an
     * add.
     */
    private JComponent registerDependent(JComponent comp) {
        dependentComponents.add(comp);
        return comp;
    }

    protected CallTreeView getSettings() {
        return (CallTreeView) super.getOwner();
    }

    /**
     * Picks the help text for the owner's hotspot mode: time, size, or a general text for any
     * other mode.
     */
    private String getInfoText() {
        switch (getSettings().getHotspotMode()) {
            case TIME:
                return CommonMessages.getString("threshold.expand.time.info.label");
            case SIZE:
                return CommonMessages.getString("threshold.expand.size.info.label");
            default:
                return CommonMessages.getString("threshold.expand.info.label");
        }
    }

    @Override
    protected TreeViewPanel getOwner() {
        return getSettings();
    }

    /**
     * Builds a new panel on each call, reusing the same checkbox and spinner components.
     */
    @Override
    protected JComponent getView() {
        return createPanel();
    }
}
