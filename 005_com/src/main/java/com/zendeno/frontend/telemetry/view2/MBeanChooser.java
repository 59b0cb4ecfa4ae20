/*
 * Dialog for picking one MBean attribute, built around a TelemetryController tree view. The static
 * methods show the dialog, cached per component, and on confirmation copy the selected bean name
 * and attribute path into an MBeanLine. The controller disables OK when its tree selection resets,
 * and accept closes the dialog only for a valid node.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.telemetry.MBeanLine;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.telemetry2.TelemetryPaths;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class MBeanChooser extends AbstractDialog {
	/**
	 * Weak keys let a cached dialog be dropped once its component is no longer referenced
	 * elsewhere.
	 */
	private static WeakHashMap<JComponent, MBeanChooser> dialogsByComponent = new WeakHashMap<>();
	private AbstractSection config;
	private TelemetryController panel;

	public static MBeanLine selectMBeanAttribute(ViewHost viewHost, JComponent component) {
		MBeanLine result = new MBeanLine();
		// Returns a new line filled from the dialog, or null when the user cancels.
		if (showAttributeDialog(result, viewHost, component)) {
			return result;
		}
		return null;
	}

	public static boolean showAttributeDialog(MBeanLine line, AbstractSection section, JComponent component) {
		// The section is used only when the dialog for this component is first created; later
		// calls reuse that dialog and ignore their section argument.
		MBeanChooser dialog = dialogsByComponent.computeIfAbsent(component, key -> new MBeanChooser(SwingUtilities.getWindowAncestor(key), section));
		dialog.setVisible(true);
		if (!dialog.isCanceled()) {
			line.setBeanName(dialog.getSelectedBeanName());
			line.setAttributePath(dialog.getSelectedAttributePath());
			// The attribute name is the unescaped form of the stored attribute path.
			line.setAttributeName(TelemetryPaths.unescape(line.getAttributePath()));
			return true;
		} else {
			return false;
		}
	}

	public MBeanChooser(Window owner, AbstractSection config) {
		super(owner);
		setConfig(config);
	}

	private void setConfig(AbstractSection config) {
		// The section must be set before the dialog is built, since createComponents reads it to
		// create the controller.
		this.config = config;
		initialize2();
	}

	@Override
	protected String getHelpKey() {
		return "zendeno.telemetries"; //$NON-NLS-1$
	}

	@Override
	protected String createTitle() {
		return TelemetryMessages.getString("select.numeric.mbean.attribute.title");
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		panel = new TelemetryController(config, this);
		panel.loadContent();
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				// Each window activation is forwarded to the controller.
				panel.onWindowActivated();
			}
		});
	}

	@Override
	protected JComponent createContent() {
		JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
		p.add(panel, "grow");
		return p;
	}

	@Override
	protected int getPreferredWidth() {
		return 800;
	}

	@Override
	protected int getPreferredHeight() {
		return 500;
	}

	public void setOkEnabled(boolean okEnabled) {
		getOkButton().setEnabled(okEnabled);
	}

	// Only a valid attribute selection closes the dialog
	@Override
	protected void accept() {
		// An invalid selection leaves the dialog open with no message.
		if (panel.getSelectedNode().isValidSelection()) {
			super.accept();
		}
	}

	/**
	 * Valid only after a confirmed dialog; the path is the selected node's telemetry name.
	 */
	public String getSelectedAttributePath() {
		TelemetryNodeView selectedNode = panel.getSelectedNode();
		return selectedNode.getTelemetryName();
	}

	public String getSelectedBeanName() {
		return panel.getSelectedObjectName();
	}
}
