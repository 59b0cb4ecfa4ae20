/*
 * Asks the user, through an option panel of two command links, whether the heap walker should
 * select the instances loaded by a class loader or the class loader itself, and picks the host
 * view from the answer. The instances choice is the default. It returns a DetailDialogSource for
 * instances and the inherited host view for the class loader. A cancelled prompt yields no host
 * view at all.
 */
package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.welneria.framework.gui.commandlink.OptionPanel;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.tree2.AggregationHost;

import java.util.Arrays;

public class HeapWalkerSelectionAction extends ControlObjectsView {
	public HeapWalkerSelectionAction(ProbeDetailView owner) {
		super(owner);
	}
	
	@Override
	protected AggregationHost getHostView() {
		final OptionPanel optionPanel = new OptionPanel(Arrays.asList(new CommandLinkButton[] {
			new CommandLinkButton("Show loaded instances").withDescription("All instances loaded by the class loader will be shown. " +
					"This includes the <tt>java.lang.Class</tt> objects as well."
					+ "<br><br>" + FrontendUtil.htmlWithIcon("Select this option to investigate why the class loader has not been garbage collected.")).
					withData(SelectionType.INSTANCES).setDefaultChoice(true),
			new CommandLinkButton("Show class loader").withDescription("The selected class loader will be shown."
					+ "<br><br>" + FrontendUtil.htmlWithIcon("Select this option to investigate where the class loader has been created."))
					.withData(SelectionType.CLASSLOADER) })).
			setTitle("Heap Walker Selection Type").
			setMessage("Please choose which objects should be selected in the heap walker.");
		// The returned object is the data attached to the chosen button, a SelectionType, or null
		// when the user closes the panel without choosing, in which case no host view is created.
		Object selected = FrontendUtil.showCommandLinkOptions(getParent(), optionPanel, true);
		if (selected == null) {
			return null;
		} else if (selected == SelectionType.INSTANCES) {
			return new DetailDialogSource(this, true);
		} else {
			return super.getHostView();
		}
	}
}
