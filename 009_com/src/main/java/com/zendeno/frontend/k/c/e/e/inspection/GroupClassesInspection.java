/*
 * Offers a radio-button choice among all GroupClassesType values and sends the chosen grouping as
 * a loader group request. initComponents must run before addComponents, addAttributes and
 * createRequest, because those read the groupingEditor it creates. Changing the selection asks the
 * inspection panel to refresh its controls.
 */
package com.zendeno.frontend.k.c.e.e.inspection;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.comm.heapwalker.request.Request;
import com.zendeno.core.comm.heapwalker.request.inspection.GroupClassesType;
import com.zendeno.core.comm.heapwalker.request.inspection.LoaderGroupRequest;
import com.zendeno.frontend.components.classes.labels.SplitLabel;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.objectset.InspectionContext;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.k.c.e.e.attribute.Attribute;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class GroupClassesInspection extends InspectionHandler {

	private RadioButtonGroup<GroupClassesType> groupingEditor;

	public GroupClassesInspection(InspectionType type, InspectionContext inspectionContext) {
		super(type, inspectionContext);
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		// Creates one button per enum constant, and each button's text is passed through
		// StringUtils.decapitalize.
		groupingEditor = new RadioButtonGroup<>(GroupClassesType.values());
		for (JRadioButton radioButton : groupingEditor.getButtons()) {
			radioButton.setText(StringUtils.decapitalize(radioButton.getText()));
		}
		groupingEditor.addActionListener(e -> getInspectionPanel().updateControls());
	}

	@Override
	protected void addComponents(JPanel panel) {
		// The message is formatted with "*" as its argument. The text SplitLabel.before returns
		// sits on a row above the indented buttons, and the text from SplitLabel.after starts a
		// new row below them.
		String label = HeapWalkerMessages.getString("group.classes.by.loader.label", new Object[]{"*"});
		panel.add(new JLabel(SplitLabel.before(label)), "spanx, wrap unrel");
		groupingEditor.addTo(panel, "spanx, gapleft para");
		panel.add(new JLabel(SplitLabel.after(label)), "newline unrel, spanx");
	}

	@Override
	protected void addAttributes(List<Attribute> attributes) {
		// The selected enum is both the value and the display value, so the groupClassesType XML
		// attribute stores its constant name.
		attributes.add(new Attribute(HeapWalkerMessages.getString("referenced.objects.inspection.label"), "groupClassesType", groupingEditor.getSelectedValue(), ""));
	}

	@Override
	public Request createRequest(int contextId) {
		GroupClassesType groupingBy = groupingEditor.getSelectedValue();
		return new LoaderGroupRequest(contextId, groupingBy);
	}

}
