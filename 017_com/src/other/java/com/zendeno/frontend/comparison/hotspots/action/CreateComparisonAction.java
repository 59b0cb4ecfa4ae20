/*
 * Swing action that opens the comparison wizard for the class or package picked in a hotspots
 * view, prefilled from the owner's current comparison. Subclasses supply the display name and the
 * definition class to create. When run, it first warns about object scopes whose counts cannot
 * match allocation data. It then selects a new definition in the wizard and copies over the first
 * two snapshots, a name filter and, for recorded objects, the liveness type. Finally it marks the
 * wizard to finish by itself once shown.
 */
package com.zendeno.frontend.comparison.hotspots.action;

import com.zendeno.core.comm.request.LivenessType;
import com.zendeno.core.comm.request.NameKind;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.TreeContext;
import com.zendeno.frontend.comparison.model.ComparisonBuilder;
import com.zendeno.frontend.comparison.model.ParameterBox;
import com.zendeno.frontend.comparison.model.hotspots.HotspotsOwner;
import com.zendeno.frontend.comparison.model.hotspots.HotspotsSelection;
import com.zendeno.frontend.wizard.ComparisonWizard;
import com.zendeno.frontend.comparison.wizard.definition.ComparisonDefinition;
import com.zendeno.frontend.config.hints.SuppressibleMessage;
import com.zendeno.frontend.config.view.memory.ObjectScope;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;

abstract public class CreateComparisonAction extends BaseAction {
	private HotspotsOwner owner;

	public CreateComparisonAction(HotspotsOwner owner) {
		this.owner = owner;
		// getComparisonName is overridable and is called during construction, so subclass
		// overrides must not depend on their own instance fields, which are not yet set here.
		putValue(NAME, "Create " + getComparisonName() + " Comparison");
		// The action starts disabled; it does nothing useful until it is enabled and a selection
		// exists.
		setEnabled(false);
	}

	abstract protected String getComparisonName();

	abstract protected Class<? extends ComparisonDefinition> getStepClass();

	protected HotspotsOwner getOwner() {
		return owner;
	}

	public void actionPerformed(ActionEvent e) {
		HotspotsSelection selection = owner.getSelection();
		// With no selection the action returns silently: no warning, no wizard.
		if (selection == null)
			return;

		ComparisonBuilder builder = owner.getComparison().getBuilder();
		TreeContext app = owner.getComparison().getContext();

		// show warnings regarding object counts
		ParameterBox objectsBox = (ParameterBox)builder.getParameters().get("objectScope");
		ObjectScope objectFilter = (ObjectScope)objectsBox.getValue();
		// The two warnings below are hint dialogs tied to suppressible message keys, and neither
		// one stops the action. RECORDED_OBJECTS shows no warning at all.
		if (objectFilter == ObjectScope.ALL_OBJECTS) {
			FrontendApplication.showHintDialog(app.getFrame(),
				"<html>" +
					"<b>Warning:</b> You are viewing an all objects statistics.<br><br>" +
					"Allocation comparisons only show recorded objects. The numbers in the " +
					"two comparisons might be unrelated.",
				JOptionPane.WARNING_MESSAGE,
				SuppressibleMessage.RECORDED_OBJECTS_COMPARISON_WARNING
			);
		} else if (objectFilter == ObjectScope.HEAP_SNAPSHOT) {
			FrontendApplication.showHintDialog(app.getFrame(),
				"<html>" +
					"<b>Warning:</b> You are viewing a heap snapshot objects statistics.<br><br>" +
					"Allocation comparisons show recorded objects. The numbers in the " +
					"two comparisons will be unrelated.",
				JOptionPane.WARNING_MESSAGE,
				SuppressibleMessage.HEAPWALKER_OBJECTS_COMPARISON_WARNING
			);
		}

		ComparisonWizard wizard = app.getWizards().getComparisonWizard();
		ComparisonDefinition def = wizard.createDefinition(getStepClass());
		wizard.selectDefinition(def);
		// Only the first two snapshots of the current comparison are used, so the list must hold
		// at least two or get(1) throws.
		List snapshots = builder.getSnapshots();
		def.getSnapshotsPage().setSnapshots(
			(Snapshot)snapshots.get(0),
			(Snapshot)snapshots.get(1)
		);
		ParameterBox aggregationLevelBox = (ParameterBox)builder.getParameters().get("aggregationLevel");
		NameKind nk = (NameKind)aggregationLevelBox.getValue();
		String filter = selection.getClassName();
		// At package aggregation the name becomes a wildcard over the package, for example
		// "com.example" gives the filter "com.example.*".
		if (nk == NameKind.PACKAGE)
			filter += ".*";
		def.getFilterPage().setFilter(filter);
		// The liveness type is copied only for recorded-object statistics; for the other scopes
		// the liveness page keeps its own value.
		if (objectFilter == ObjectScope.RECORDED_OBJECTS) {
			ParameterBox livenessTypeBox = (ParameterBox)builder.getParameters().get("livenessType");
			def.getLivenessPage().setLivenessType((LivenessType)livenessTypeBox.getValue());
		}
		// Must come before showWizard: ComparisonWizard.setVisible sees the pending-open flag and
		// calls finish once the window has opened, so the wizard runs its analysis without further
		// input.
		wizard.markPendingOpen();
		wizard.showWizard(app.getFrame());
	}
}
