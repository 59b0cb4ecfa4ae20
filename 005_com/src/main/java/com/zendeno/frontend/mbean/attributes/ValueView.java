/*
 * Attributes view for one MBean. setData passes this view as factory to OpenValueTreeBuilder; the
 * callbacks give back an AttributeList, plain ViewItems and AttributeInfoNodes bound to the view's
 * AttributesTreeTable. showAttributes adds an ObjectName row when needed and installs the rows
 * under the model lock. The selected row drives two actions: the edit action opens
 * EditAttributeDialog and exists only when the owning MBean view allows editing; the add-telemetry
 * action sends the selected path as a new line to the telemetry view.
 */
package com.zendeno.frontend.mbean.attributes;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.tree3.RowPath;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Row;
import com.zendeno.telemetry.MBeanLine;
import com.zendeno.core.protocol.mbean.AttributeData;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.ui.display.grid.TablePanelHandler;
import com.zendeno.frontend.table.filter.FilterView;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.views.mbean.MBeanView;
import com.zendeno.frontend.mbean.view.BaseMBeanView;
import com.zendeno.frontend.value.actions.AddTelemetryAction;
import com.zendeno.frontend.value.actions.EditAttributeValueAction;
import com.zendeno.telemetry2.ChildCollector;
import com.zendeno.telemetry2.NodeHierarchy;
import com.zendeno.telemetry2.OpenValueTreeBuilder;
import com.zendeno.telemetry2.OperationParam;
import com.zendeno.telemetry2.TelemetryPaths;
import com.zendeno.telemetry2.TelemetryTypes;
import com.zendeno.telemetry2.TreeNodeFactory;

import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.swing.JOptionPane;

public class ValueView
	extends BaseMBeanView
	implements TreeNodeFactory, NodeHierarchy<ViewItem>
{
	/**
	 * This row name is used both to detect an existing attribute with that name and to label the
	 * extra object-name row.
	 */
	private static final String OBJECT_NAME = "ObjectName";
	/**
	 * Created in initializeModel and null before that runs. The context menu, the toolbar, the
	 * panel handler menu and updateActions all use this one instance.
	 */
	private AddTelemetryAction attributeAction;

	public ValueView(MBeanView caller) {
		this(caller, FrontendMessages.getMessage("mbean.attributes.view.title"));
	}
	
	protected ValueView(MBeanView view, String title) {
		super(view, title);
	}
	
	public AddTelemetryAction isActionEnabled() {
		return attributeAction;
	}

	protected AttributesShowAction createTreeRenderer() {
		return new AttributesShowAction(this);
	}

	protected AttributesTreeTable createTreeModel() {
		return new AttributesTreeTable(this);
	}

	public AttributeList createAttributeList() {
		return new AttributeList();
	}

	@Override
	public void setData(AttributeData data) {
		showAttributes(OpenValueTreeBuilder.build(data.getAttributeInfos(), data.getValues(), this));
	}

	protected void showAttributes(AttributeList attributeList) {
		// Rows are replaced while holding the tree model's lock, so the swap cannot interleave
		// with other code synchronized on that lock.
		synchronized (((AttributesTreeTable) getTableComponent().getRowModel()).getLock()) {
			List<ViewItem> nodes = attributeList.getItems();
			boolean found = false;
			// With an empty list the scan finds nothing, so the object-name row is added when that
			// is allowed.
			for (ViewItem item : nodes) {
				if (item.getName().equals(OBJECT_NAME)) {
					found = true;
					break;
				}
			}
			// show the object name as an extra row unless the bean already has such an attribute
			if (!found && isAddingObjectNameAllowed()) {
				ViewItem node = createItem(OBJECT_NAME, getOwner().getObjectName(), SimpleType.STRING);
				nodes.add(node);
			}
			setRows(nodes, -1);
		}
	}

	/**
	 * Hook for subclasses; returning false suppresses the extra object-name row.
	 */
	protected boolean isAddingObjectNameAllowed() {
		return true;
	}

	public ViewItem createAttributeItem(MBeanAttributeInfo mbeanAttributeInfo, Object value, OpenType openType) {
		return new AttributeInfoNode(mbeanAttributeInfo, value, openType, getTreeModel());
	}

	public ViewItem createItem(String name, Object value, OpenType openType) {
		return new ViewItem(name, value, openType, getTreeModel());
	}

	@Override
	public boolean hasRowFilter() {
		return true;
	}

	/**
	 * Returns null when the parent is absent or is not a ViewItem.
	 */
	public ViewItem getParentNode(ViewItem node) {
		Expandable parent = node.getParent();
		if (parent instanceof ViewItem) {
			return (ViewItem) parent;
		}
		return null;
	}

	/**
	 * Returns false when nothing is selected or when TelemetryPaths.validate returns a message,
	 * which is then shown as a warning. A null message means the row is accepted.
	 */
	public boolean validateSelection() {
		ViewItem item = getSelectedNode();
		if (item == null) {
			return false;
		}
		String error = TelemetryPaths.validate(item, this);
		if (error != null) {
			DialogUtil.showMessage(this, error, null, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	protected ToolbarAction createAction() {
		// Without editing permission no edit action is created at all.
		if (getOwner().isEditingAllowed()) {
			return new EditAttributeValueAction(this);
		}
		else {
			return null;
		}
	}

	@Override
	protected TablePanelHandler createPanelHandler() {
		return new AttributesPanelHandler(this);
	}

	@Override
	protected void initializeModel() {
		super.initializeModel();
		attributeAction = new AddTelemetryAction(this);
	}

	@Override
	protected void fillContextMenu(MenuBuilder menu) {
		super.fillContextMenu(menu);
		menu.addAction(attributeAction, MenuBuilder.PRIORITY_LOW);
	}

	@Override
	protected void fillToolBar(ToolBarBuilder handler) {
		super.fillToolBar(handler);
		handler.addPlainButton(attributeAction, ToolBarBuilder.PRIORITY_MEDIUM);
	}

	@Override
	protected void updateActions(boolean enabled) {
		super.updateActions(enabled);
		// The add-telemetry action needs three things: the enabling flag, a professional license,
		// and a selected row whose open type TelemetryTypes supports.
		final boolean pro = enabled && ((FrontendContext)getContext()).getLicense().isProfessional();
		final boolean writable = isSelectedWritable();
		attributeAction.setEnabled(pro && writable);
	}

	@Override
	protected boolean allowsAction() {
		return getSelectedNode() != null;
	}

	@Override
	protected boolean canEnableAction() {
		ViewItem node = getSelectedNode();
		return node != null && node.isEditable();
	}

	protected boolean isSelectedWritable() {
		ViewItem node = getSelectedNode();
		return node != null && TelemetryTypes.isSupported(node.getOpenType());
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		showCard("treeTable");
	}

	/**
	 * Only the first selected path counts; its last row is the selected item, cast to ViewItem,
	 * the row type this view builds.
	 */
	protected ViewItem getSelectedNode() {
		RowPath[] paths = getSelection().getSelectedPaths();
		if (paths.length > 0) {
			return (ViewItem) paths[0].getLastRow();
		}
		else {
			return null;
		}
	}

	protected AttributesTreeTable getTreeModel() {
		return (AttributesTreeTable) getModel();
	}

	/**
	 * Does nothing when no row is selected or when the row returns no descriptor, which a plain
	 * ViewItem always does.
	 */
	public void showEditDialog() {
		ViewItem node = getSelectedNode();
		if (node != null) {
			OperationParam param = node.getDescriptor();
			if (param != null) {
				EditAttributeDialog dialog = new EditAttributeDialog(this, node.getAttributeInfo(), param);
				dialog.showDialog(true);
			}
		}
	}

	/**
	 * Builds an MBeanLine from the owner's object name and the selected row's attribute path,
	 * named with the unescaped path. The line is appended to the telemetry view's line model,
	 * found through the component registry.
	 */
	public void sendAttributeUpdate() {
		ViewItem item = getSelectedNode();
		if (item != null && validateSelection()) {
			MBeanLine line = new MBeanLine();
			line.setBeanName(getOwner().getObjectName());
			line.setAttributePath(TelemetryPaths.toPath(item, this));
			line.setName(TelemetryPaths.unescape(line.getAttributePath()));
			FrontendContext context = (FrontendContext) getContext();
			context.getComponentRegistry().lookup(ViewHost.class).getTelemetryView().getLineModel().addLine(line);
		}
	}

	/**
	 * Rows handed to the model are already ViewItems, so conversion is just a cast; subclasses can
	 * override this typed variant.
	 */
	protected Row toRow(Object value, AttributesTreeTable owner) {
		return (ViewItem) value;
	}
	
	@Override
	protected FilterView createMenu() {
		return createTreeRenderer();
	}

	@Override
	protected Row toRow(Object value, SortableTableModel2 model) {
		return toRow(value, (AttributesTreeTable) model);
	}

	@Override
	protected SortableTableModel2 getSortableModel() {
		return getTreeModel();
	}

	@Override
	protected SortableTableModel2 createModel() {
		return createTreeModel();
	}

	/**
	 * TreeNodeFactory callbacks: the root collector, plain rows, and rows that carry attribute
	 * metadata.
	 */
	@Override
	public ChildCollector createRoot() {
		return createAttributeList();
	}

	@Override
	public ChildCollector createNode(String name, Object value, OpenType openType) {
		return createItem(name, value, openType);
	}

	@Override
	public ChildCollector createAttributeNode(MBeanAttributeInfo mbeanAttributeInfo, Object value, OpenType openType) {
		return createAttributeItem(mbeanAttributeInfo, value, openType);
	}
}
