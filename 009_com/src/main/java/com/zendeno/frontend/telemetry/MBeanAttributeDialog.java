/*
 * A dialog around MBeanAttributeChooser that turns the user's pick into an MBeanTelemetryLine. The
 * static entry points keep one dialog per owner component, show it, and on confirmation copy the
 * MBean name, the attribute path and a name from the path's last segment into the line. The
 * chooser refreshes whenever the window is activated, and OK takes effect only while a numeric
 * attribute is selected.
 */
package com.zendeno.frontend.telemetry;

import com.welneria.framework.gui.BaseDialog;
import com.zendeno.mbean.model.TelemetryPaths;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.TelemetrySection;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.model.telemetry.MBeanTelemetryLine;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class MBeanAttributeDialog extends BaseDialog {
    /**
     * Weak keys: a cached dialog is kept only while its owner component is still reachable, and it
     * is reused on later calls for the same owner.
     */
    private static WeakHashMap<JComponent, MBeanAttributeDialog> dialogs = new WeakHashMap<>();

    private BaseView mbeanSource;
    private MBeanAttributeChooser chooser;

    public static MBeanTelemetryLine choose(TelemetrySection mbeanSource, JComponent owner) {
        MBeanTelemetryLine result = new MBeanTelemetryLine();
        // null on cancel; callers treat it as nothing to add.
        if (chooseInto(result, mbeanSource, owner)) return result;
        return null;
    }

    public static boolean chooseInto(MBeanTelemetryLine result, BaseView mbeanSource, JComponent owner) {
        // mbeanSource is used only when the dialog for this owner is first created; later calls
        // with another source reuse the existing dialog and its source.
        MBeanAttributeDialog dialog = dialogs.computeIfAbsent(owner, ownerComponent ->
            new MBeanAttributeDialog(SwingUtilities.getWindowAncestor(ownerComponent), mbeanSource));

        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            result.setObjectName(dialog.getMBean());
            result.setAttributePath(dialog.getAttribute());
            // The line's name is the last segment of the attribute path, as given by
            // TelemetryPaths.lastSegmentName.
            result.setName(TelemetryPaths.lastSegmentName(result.getAttributePath()));
            return true;
        }
        return false;
    }

    public MBeanAttributeDialog(Window owner, BaseView mbeanSource) {
        super(owner);

        // mbeanSource is stored before initDialog, and createComponents reads it to build the
        // chooser.
        bindSource(mbeanSource);
    }

    private void bindSource(BaseView mbeanSource) {
        this.mbeanSource = mbeanSource;

        initDialog();
    }

    @Override
    protected String getHelpTopic() {
        return "zendeno.telemetries";
    }

    @Override
    protected String getDialogTitle() {
        return TelemetryMessages.getString("select.numeric.mbean.attribute.title");
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        chooser = new MBeanAttributeChooser(mbeanSource, this);
        chooser.setupView();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // The MBean tree is refreshed each time the dialog window is activated.
                chooser.refresh();
            }
        });
    }

    @Override
    protected JComponent createContentPanel() {
        // One growing cell with no insets, so the chooser fills the dialog.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        JComponent component = chooser;
        panel.add(component, "grow");
        return panel;
    }

    @Override
    protected int getDialogWidth() {
        return 800;
    }

    @Override
    protected int getDialogHeight() {
        return 500;
    }

    public void setOkEnabled(boolean enabled) {
        getOkButton().setEnabled(enabled);
    }

    @Override
    protected void okPressed() {
        // Without a numeric attribute selected, pressing OK does nothing.
        if (chooser.getSelection().isNumericAttributeSelected()) {
            super.okPressed();
        }
    }

    public String getAttribute() {
        return chooser.getSelection().getAttributePath();
    }

    public String getMBean() {
        return chooser.getSelectedMBeanName();
    }
}
