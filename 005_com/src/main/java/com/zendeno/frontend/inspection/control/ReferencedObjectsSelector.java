/*
 * Builds a radio button group over all ReferencedObjectsType constants and is not a component
 * itself: addComponents places a prefix label, the buttons and a caller-supplied description into
 * a host panel. The selected constant feeds both the InspectionEntry built by createEntry and
 * getSelectedObjects, and each button action calls the inspections tab's showProgress.
 */
package com.zendeno.frontend.inspection.control;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.agent.request.params.heap.ReferencedObjectsType;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ReferencedObjectsSelector
{
	private EnumRadioButtonGroup<ReferencedObjectsType> radioButtons;
	private String description;

	public ReferencedObjectsSelector(String description, InspectionsTab view)
	{
		this.description = description;
		radioButtons = new EnumRadioButtonGroup<>(ReferencedObjectsType.values());
		for(JRadioButton button : radioButtons.getButtons())
		{
			// Each button's existing text is passed through ListUtil.toDisplayText before it is
			// shown.
			button.setText(ListUtil.toDisplayText(button.getText()));
		}
		radioButtons.addActionListener((ActionListener) event -> view.showProgress());
	}

	public void addComponents(JPanel panel)
	{
		// The second arguments are layout constraint strings, so the host panel's layout must
		// accept them; the prefix label spans the row, and the buttons follow on a new row.
		panel.add(new JLabel(HeapWalkerMessages.getString("select.referenced.objects.prefix")), "spanx, wrap unrel");
		radioButtons.addTo(panel, "spanx, gapleft para");
		panel.add(new JLabel(description), "newline unrel, spanx");
	}

	public InspectionEntry createEntry()
	{
		// The entry stores the selected constant under the key referencedObjectsType, and its
		// description argument lists all ReferencedObjectsType constants joined by commas.
		return new InspectionEntry(HeapWalkerMessages.getString("referenced.objects.inspection.label"), "referencedObjectsType",
				radioButtons.getSelectedValue(), HeapWalkerMessages.getString("referenced.objects.inspection.description", new Object[]{ListUtil.join(Arrays.asList(ReferencedObjectsType.values()), ",")}));
	}

	public ReferencedObjectsType getSelectedObjects()
	{
		return radioButtons.getSelectedValue();
	}
}
