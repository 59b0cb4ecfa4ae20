/*
 * MBean browser view adapted for MBeanChooser: it hides the tree root, cannot be closed and uses
 * TelemetryContainerPanel as its content. A reset tree selection disables the owner dialog's OK
 * button, and the selected attribute node comes from the ViewFactory2 tab of that content.
 */
package com.zendeno.frontend.telemetry.view2;

import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.treeview.BorderedTreeView;
import com.zendeno.frontend.treeview.DetailLifecycle;
import com.zendeno.frontend.treeview.TreePanel;
import com.zendeno.frontend.views.mbean.MBeanView;
import com.zendeno.frontend.mbean.view.ContentPanelBase;
import com.zendeno.frontend.mbean.attributes.ViewFactory2;
import com.zendeno.frontend.probeview.TelemetryMessages;

public class TelemetryController extends MBeanView {
	private MBeanChooser ownerDialog;

	public TelemetryController(AbstractSection config, MBeanChooser ownerDialog) {
		super(config);
		this.ownerDialog = ownerDialog;
		setDetailHost(detailHost);
	}

	public MBeanChooser getOwnerDialog() {
		return ownerDialog;
	}

	@Override
	protected boolean isRootVisible() {
		return false;
	}

	@Override
	protected String getTreeTitle() {
		return TelemetryMessages.getString("choose.mbean.and.numeric.attribute.label");
	}

	@Override
	protected TreePanel createTree() {
		// Clearing the selection also disables OK, so the dialog cannot be confirmed without a
		// selection.
		return new BorderedTreeView(this) {
			@Override
			protected void resetSelection() {
				super.resetSelection();
				ownerDialog.setOkEnabled(false);
			}
		};
	}

	@Override
	protected ContentPanelBase createModel() {
		return new TelemetryContainerPanel(this);
	}

	@Override
	public boolean usesTree() {
		return false;
	}

	@Override
	public boolean allowsClose() {
		return false;
	}

	public TelemetryNodeView getSelectedNode() {
		// The chooser reads the selection from the ViewFactory2 tab of the content model.
		return getModel().findTab(ViewFactory2.class).getView();
	}

	@Override
	protected DetailLifecycle createDetailHost() {
		// The detail host is a newly created TelemetryContainerPanel, the same kind as the content
		// model.
		return createModel();
	}
}
