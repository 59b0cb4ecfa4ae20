/*
 * Shows a dialog with an attribute tree where the user picks a numeric MBean attribute, then
 * copies the chosen object name and attribute path into an MBean definition. One dialog is cached
 * for each owning component and reused on later calls. Its tree is built in createButtons from the
 * stored kind and is refreshed each time the window is activated. The caller reads the picked
 * object name and path only after setVisible returns and only when the dialog was not cancelled.
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.common.AttributeNames;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.settings.telemetry.MBeanDefinition;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class AttributePicker extends AbstractDialog {
    /**
     * A WeakHashMap, so an entry disappears once its owning component is no longer strongly
     * reachable.
     */
    private static WeakHashMap<JComponent, AttributePicker> instances = new WeakHashMap<>();

    private CpuViewBase kind;
    private AttributeTree tree;

    /**
     * Returns a fresh definition filled from the pick, or null when the dialog was cancelled; the
     * add-line menu relies on that null to skip adding a line.
     */
    public static MBeanDefinition pickAttribute(TelemetriesView session, JComponent cmp) {
        MBeanDefinition def = new MBeanDefinition();
        if (fillPickedAttribute(def, session, cmp)) {
            return def;
        } else {
            return null;
        }
    }

    public static boolean fillPickedAttribute(MBeanDefinition prototype, CpuViewBase kind, JComponent cmp) {
        // one dialog is kept per owning component
        AttributePicker chooser = instances.computeIfAbsent(cmp, c -> new AttributePicker(SwingUtilities.getWindowAncestor(c), kind));
        chooser.setVisible(true);
        if (!chooser.isCancelled()) {
            prototype.setObjectName(chooser.getObjectName());
            prototype.setAttributePath(chooser.getLayoutConstraints());
            // The display name comes from the attribute path, so the path must be set first.
            prototype.setName(AttributeNames.toDisplayName(prototype.getAttributePath()));
            return true;
        } else {
            return false;
        }
    }

    public AttributePicker(Window window, CpuViewBase kind) {
        super(window);
        setKind(kind);
    }

    private void setKind(CpuViewBase kind) {
        // kind is stored before initialize2 is called, because createButtons reads it when it
        // builds the tree.
        this.kind = kind;
        initialize2();
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.telemetries";
    }

    @Override
    protected String getDialogTitle() {
        return "Select Numeric MBean Attribute";
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        tree = new AttributeTree(kind, this);
        // The tree is created and loaded here, so addListeners and computeSize depend on tree
        // being non-null by the time they run.
        tree.loadTree();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // Refreshing on every activation keeps a reused dialog in step with the current
                // state when it is shown again.
                tree.refresh();
            }
        });
    }

    @Override
    protected JComponent computeSize() {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        contentPanel.add(tree, "grow");
        return contentPanel;
    }

    @Override
    protected int getBaseWidth() {
        return 800;
    }

    @Override
    protected int getBaseHeight() {
        return 500;
    }

    public void setBusy(boolean busy) {
        getOkButton().setEnabled(busy);
    }

    @Override
    protected void initialize() {
        // super.initialize runs only when the selected node is a numeric attribute; for any other
        // node this call does nothing.
        if (tree.getSelectedNode().isNumericAttribute()) {
            super.initialize();
        }
    }

    public String getLayoutConstraints() {
        return tree.getSelectedNode().getAttributePath();
    }

    public String getObjectName() {
        return tree.getObjectName();
    }
}
