/*
 * Tree table view of one MBean's attributes that also builds its own nodes. onSnapshot passes the
 * snapshot's attributes and info to DescriptorUtil, with this panel as the node factory. populate
 * then reloads the resulting rows while holding the model lock. Attributes that come with
 * MBeanAttributeInfo become WritableAttributeNode rows, and the others become read-only
 * AttributeNode rows. Selection drives the edit action. The selected row can be opened in
 * AttributeEditDialog or sent as an MBean command to the telemetries view's command sink.
 */
package com.zendeno.frontend.mbean.attributes;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.gui.treetable.RowPath;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Row;
import com.zendeno.jmx.ChildHolder;
import com.zendeno.jmx.Commands;
import com.zendeno.jmx.DescriptorUtil;
import com.zendeno.jmx.NodeFactory;
import com.zendeno.jmx.OperationParam;
import com.zendeno.jmx.Populatable;
import com.zendeno.jmx.ValueTypes;
import com.zendeno.core.data.mbean.MBeanSnapshot;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.mbean.MBeanBrowser;
import com.zendeno.frontend.mbean.attribute.action.AddTelemetryAction;
import com.zendeno.frontend.mbean.attribute.action.EditAttributeAction;
import com.zendeno.frontend.views.mbean.tabs.MBeanTableView;
import com.zendeno.frontend.table.ColumnFilterButton;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.settings.commands.MBeanCommand;

import java.util.ArrayList;
import java.util.Iterator;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.swing.JOptionPane;

/**
 * GUI for the MBean attributes.
 *
 */
public class MBeanAttributesPanel extends MBeanTableView implements NodeFactory, Populatable<AttributeNode>
{
	/**
	 * Attribute holding the object name, added to the list if the MBean does not provide it.
	 */
	private static final String OBJECT_NAME_KEY = "ObjectName";

	/**
	 * Created in initExportButton rather than the constructor, so it is null until that hook runs;
	 * onSelectionChanged, addToolbarButtons and addMenus all read it directly.
	 */
	private AddTelemetryAction editAction;

	public MBeanAttributesPanel(MBeanBrowser browser)
	{
		this(browser, "MBean attributes");
	}

	protected MBeanAttributesPanel(MBeanBrowser browser, String title)
	{
		super(browser, title);
	}

	public AddTelemetryAction getEditAction() {
		return editAction;
	}

	@Override
	public void onSnapshot(MBeanSnapshot snapshot)
	{
		populate(DescriptorUtil.buildAttributes(snapshot.getAttributes(), snapshot.getInfo(), this));
	}

	protected void populate(AttributeList2 attributes)
	{
		// add an ObjectName attribute if the MBean has none
		synchronized (((AttributesTreeModel) getTreeTableComponent().getTreeModel()).getLock())
		{
			ArrayList<AttributeNode> list = attributes.getEntries();
			boolean hasObjectName = false;
			// Only top-level entries are checked, because child nodes sit under their parents and
			// not in this list; the name match is exact and case-sensitive.
			for (Iterator iterator = list.iterator(); iterator.hasNext();)
			{
				AttributeNode a = (AttributeNode) iterator.next();
				if (a.getName().equals(OBJECT_NAME_KEY))
				{
					hasObjectName = true;
				}
			}
			
			// Example: an MBean that exposes only Count and Name gets a third row, ObjectName,
			// whose value is the selected node label typed as a string. The passed list itself is
			// extended.
			if (!hasObjectName && supportsObjectName())
			{
				list.add(createNode(OBJECT_NAME_KEY, getBrowser().getSelectedNodeLabel(), SimpleType.STRING));
			}
			
			reloadRows(list, -1);
		}
	}

	/**
	 * May be overridden to prevent the object name from being added to the list of attributes.
	 */
	protected boolean supportsObjectName() {
		return true;
	}

	@Override
	protected ToolbarAction createToolbarAction()
	{
		// The toolbar edit action exists only while the browser tree is enabled; otherwise no
		// action is returned.
		if (getBrowser().isTreeEnabled()) {
			return new EditAttributeAction(this);
		}

		return null;
	}

	@Override
	protected ContextMenuBuilder createPopupMenu()
	{
		return new AttributesViewer(this);
	}

	@Override
	protected void initExportButton()
	{
		super.initExportButton();
		// Built after the base setup so the toolbar and menu hooks can add it.
		editAction = new AddTelemetryAction(this);
	}

	@Override
	protected void addToolbarButtons(ToolBarBuilder toolbar)
	{
		super.addToolbarButtons(toolbar);
		toolbar.addAction(editAction, ToolBarBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected void addMenus(MenuBuilder menu) {
		super.addMenus(menu);
		menu.add(editAction, MenuBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected void onSelectionChanged(boolean selected)
	{
		super.onSelectionChanged(selected);
		// Editing also requires a live connection; getFrame must be a SessionFrame or the cast
		// fails.
		boolean connected = selected && ((SessionFrame) getFrame()).getController().isConnected();
		boolean selectedEditable = isSelectedEditable();
		// Enablement uses isSelectedEditable, which checks only the open type through ValueTypes,
		// not the node's own isEditable.
		editAction.setEnabled(connected && selectedEditable);
	}

	@Override
	protected boolean hasSelectedNode()
	{
		return getSelectedNode() != null;
	}
	
	@Override
	protected boolean isSelectedNodeEditable()
	{
		AttributeNode node = getSelectedNode();
		// Plain AttributeNode rows always answer false here; only WritableAttributeNode can answer
		// true.
		return node != null && node.isEditable();
	}
	
	protected boolean isSelectedEditable()
	{
		AttributeNode node = getSelectedNode();
		return node != null && ValueTypes.isEditable(node.getOpenType());
	}

	@Override
	protected void initCliOptions()
	{
		super.initCliOptions();
		setTableName("treeTable");
	}

	protected AttributeNode getSelectedNode()
	{
		// Only the first selected path counts, so with several rows selected the first one wins.
		RowPath[] paths = getSelectedPaths();
		if (paths.length > 0) {
			return (AttributeNode) paths[0].getLastRow();
		}
		
		return null;
	}

	protected AttributesTreeModel getModel()
	{
		return (AttributesTreeModel) getRowModel();
	}

	protected AttributesTable createTable()
	{
		return new AttributesTable(this);
	}

	@Override
	public boolean hasDetailPanel()
	{
		return true;
	}

	protected AttributesTreeModel createTreeModel() {
		return new AttributesTreeModel(this);
	}

	public AttributeList2 createList() {
		return new AttributeList2();
	}

	public AttributeNode createAttributeNode(MBeanAttributeInfo attributeInfo, Object value, OpenType openType) {
		// The cast relies on createModel having produced an AttributesTreeModel.
		return new WritableAttributeNode(attributeInfo, value, openType, (AttributesTreeModel) getRowModel());
	}

	public AttributeNode createNode(String name, Object value, OpenType openType) {
		return new AttributeNode(name, value, openType, (AttributesTreeModel) getRowModel());
	}

	public AttributeNode getParentNode(AttributeNode child) {
		Expandable expandable = child.getParent();
		// A top-level row, whose parent is not an AttributeNode, yields null.
		return expandable instanceof AttributeNode ? (AttributeNode) expandable : null;
	}

	public boolean validateSelected()
	{
		AttributeNode selectedNode = getSelectedNode();
		if (selectedNode == null)
			return false;

		// Commands.validate returns an error message, or null when the node can be used.
		String error = Commands.validate(selectedNode, this);
		if (error != null) {
			IconLoader.showMessage(this, error, null, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		return true;
	}

	@Override
	protected Row createRow(Object data, SortableTableModel model) {
		// Rows are already nodes, so the data is cast rather than wrapped.
		return (AttributeNode) data;
	}

	public void editSelected()
	{
		AttributeNode node = getSelectedNode();
		if (node == null)
			return;
		OperationParam record = node.getRecord();
		// Plain nodes return no record, so editSelected does nothing for them; writable nodes
		// build one from their current value.
		if (record == null)
			return;

		AttributeEditDialog dlg = new AttributeEditDialog(this, node.getAttributeInfo(), record);
		dlg.setVisible2(true);
	}

	public void invokeSelected()
	{
		AttributeNode selectedNode = getSelectedNode();
		if (selectedNode == null)
			return;
		// validateSelected fetches the selection again and shows a warning when validation fails.
		if (!validateSelected())
			return;

		
		MBeanCommand command = new MBeanCommand();
		command.setObjectName(getBrowser().getSelectedNodeLabel());
		command.setAttributeName(Commands.attributeName(selectedNode, this));
		// The operation comes from applying commandFor to the operation the new command already
		// holds; the finished command is then sent to the telemetries view's command sink.
		command.setOperation(Commands.commandFor(command.getOperation()));
		((SessionFrame) getFrame()).getMainPanel().findView(TelemetriesView.class).getProvider().getCommandSink().send(command);
	}

	@Override
	protected ColumnFilterButton createFilterButton()
	{
		return createTable();
	}

	@Override
	protected SortableTableModel getModel2()
	{
		return getModel();
	}

	@Override
	protected SortableTableModel createModel()
	{
		return createTreeModel();
	}

	@Override
	public ChildHolder newNode(String name, Object value, OpenType openType)
	{
		// The NodeFactory callbacks delegate to the create methods, so overriding those changes
		// the nodes built from every snapshot.
		return createNode(name, value, openType);
	}

	@Override
	public ChildHolder newNode(MBeanAttributeInfo mBeanAttributeInfo, Object value, OpenType openType)
	{
		return createAttributeNode(mBeanAttributeInfo, value, openType);
	}

	@Override
	public ChildHolder createEntryList()
	{
		return createList();
	}

}
