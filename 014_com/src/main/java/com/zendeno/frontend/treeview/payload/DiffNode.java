/*
 * Call-tree node in a comparison tree: wraps per-node comparison data and lazily builds display
 * text from the time and count deltas plus a method label, caching it until refresh clears it. The
 * text depends on the owning view's settings, reached through the tree model, and on the parent
 * and siblings, which decide whether the signature or fully qualified name is shown. It also
 * resolves method and class info through the data's context and writes delta values into a
 * property map.
 */
package com.zendeno.frontend.treeview.payload;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.calltree.MethodInfo;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.ClassDataSource;
import com.zendeno.core.snapshot.ProfileSource;
import com.zendeno.frontend.f.b.aggregation.DeltaFormatter;
import com.zendeno.frontend.f.b.aggregation.TreeNodeInfo;
import com.zendeno.frontend.f.b.aggregation.ValueDelta;
import com.zendeno.frontend.calltree.MethodTreeNode;
import com.zendeno.frontend.calltree.Selectable;
import com.zendeno.frontend.views.widgets.values.ValueKind;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.config.difference.CallTreeBaseSettings;
import com.zendeno.view.config.option.UnitScale;

import java.util.Map;

import javax.swing.tree.TreeNode;

public abstract class DiffNode extends MethodTreeNode implements Selectable, DeltaSource {
	private TreeNodeInfo data;
	private DiffTreeModel treeModel;
	/**
	 * Display text built on demand by toString; null means not yet built or cleared by refresh.
	 */
	private String cachedText;
	/**
	 * Backs the Selectable flag.
	 */
	private boolean expanded;

	protected DiffNode(TreeNodeInfo data, DiffTreeModel treeModel) {
		this.data = data;
		this.treeModel = treeModel;
	}

	public TreeNodeInfo getData() {
		return data;
	}

	protected DiffTreeModel getTreeModel() {
		return treeModel;
	}

	public void refresh() {
		// A non-root node without cached text is skipped together with its subtree; the root is
		// always processed.
		if (cachedText == null && getParent() != null) {
			return;
		}
		cachedText = null;
		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			TreeNode child = getChildAt(i);
			if (child instanceof DiffNode) {
				DiffNode childNode = (DiffNode) child;
				childNode.refresh();
			}
		}
		// Notifies the model only after the children have been refreshed.
		treeModel.nodeChanged(this);
	}

	@Override
	public boolean isSelected() {
		return expanded;
	}

	@Override
	public void setSelected(boolean sel) {
		this.expanded = sel;
	}

	@Override
	public String toString() {
		ensureText();
		return cachedText;
	}

	private void ensureText() {
		if (cachedText == null) {
			cachedText = buildText();
		}
	}

	public void updateNode() {
		// Acts only on nodes whose text already exists.
		if (cachedText == null) {
			return;
		}
		ensureText();
		treeModel.nodeChanged(this);
	}

	private String buildText() {
		// The root has null data, so its text is empty.
		if (data == null) {
			return "";
		}

		AbstractDiffView view = getView();

		StringBuilder buffer = new StringBuilder();
		CallTreeBaseSettings viewSettings = view.getViewSettings();

		// append time
		DeltaFormatter.appendDelta(buffer, getTimeDelta(), viewSettings.getDifferenceDisplayType(), view.updateSelectionState(), (UnitScale) view.getViewSettings().getScale(), true, false);
		buffer.append(" ");

		// append count
		if (shouldShowCount()) {
			DeltaFormatter.appendDelta(buffer, getCountDelta(), viewSettings.getDifferenceDisplayType(), ValueKind.COUNT, null, false, false);
			buffer.append(" ");
			buffer.append(view.describeMetric(true));
			buffer.append(" ");
		}

		// Signature is shown when settings demand it or a sibling has the same method name and
		// class; the fully qualified name when settings demand it or the class differs from the
		// parent's.
		data.updateLabel(viewSettings.isAlwaysShowSignature() || hasSameNameSibling(), viewSettings.isAlwaysShowFqn() || isDifferentFromParent(), getAggregationLevel());
		buffer.append(data.getLabel());

		return buffer.toString();
	}

	protected boolean shouldShowCount() {
		return true;
	}

	@Override
	public ValueDelta getCountDelta() {
		if (data == null) {
			return null;
		}
		return data.getFallbackDelta();
	}

	@Override
	public ValueDelta getTimeDelta() {
		if (data == null) {
			return null;
		}
		return data.getPrimaryDelta();
	}

	/**
	 * True when class info is missing, the class is a cumulation class, or the parent has no class
	 * info; otherwise true only if the class names differ.
	 */
	private boolean isDifferentFromParent() {
		ClassData classInfo = getClassInfo();
		if (classInfo == null || classInfo.getProvenance() == NodeKind.CUMULATION_CLASS) {
			return true;
		}

		ClassData parentClassInfo = ((DiffNode) parent).getClassInfo();
		if (parentClassInfo == null) {
			return true;
		}

		return !classInfo.getClassName().equals(parentClassInfo.getClassName());
	}

	@Override
	public ClassData getClassInfo() {
		MethodInfo methodInfo = getMethodInfo();
		if (methodInfo == null) {
			return null;
		}

		return methodInfo.getClassData();
	}

	@Override
	public MethodInfo getMethodInfo() {
		if (data == null) {
			return null;
		}

		return data.getContext().lookupNodeInfo(data.getNode());
	}

	@Override
	protected ProfileSource getProfileSource() {
		return data.getContext();
	}

	@Override
	protected AggregationLevel getAggregationLevel() {
		return getView().getAggregationLevel();
	}

	@Override
	protected String getNodeLabel() {
		return getView().updateSelectionState().toString().toLowerCase();
	}

	protected AbstractDiffView getView() {
		return treeModel.getView();
	}

	/**
	 * Decides on the first other sibling with the same method name: true only if it holds the very
	 * same class data object. Example: a node run of class A with siblings run of B then run of A
	 * returns false, because the B sibling is found first.
	 */
	private boolean hasSameNameSibling() {
		String methodName = getMethodInfo().getMethodName();
		ClassData classInfo = getClassInfo();

		DiffNode parent = (DiffNode) getParent();
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			TreeNode treeNode = parent.getChildAt(i);
			if (treeNode == this || !(treeNode instanceof DiffNode)) {
				continue;
			}

			DiffNode diffNode = (DiffNode) treeNode;
			String siblingName = diffNode.getMethodInfo().getMethodName();
			if (siblingName.equals(methodName)) {
				return diffNode.getClassInfo() == classInfo;
			}
		}
		return false;
	}

	public String getNodeMethodName() {
		return getMethodInfo().getMethodName();
	}

	@Override
	public SessionConfig getSessionConfig() {
		return data.getContext().getSettings();
	}

	@Override
	public ClassDataSource getClassDataSource() {
		return getProfileSource();
	}

	@Override
	public void putProperties(Map<String, String> map) {
		super.putProperties(map);
		if (data != null) {
			ValueDelta jfrDelta = data.getPrimaryDelta();
			// Time properties use the lowercased value kind as key prefix followed by Delta and
			// Base; count properties become countDelta and countBase.
			String timePrefix = getNodeLabel();
			putDelta(jfrDelta, timePrefix, map);

			putDelta(data.getFallbackDelta(), "count", map);
		}
	}

	private void putDelta(ValueDelta jfrDelta, String timePrefix, Map<String, String> map) {
		map.put(timePrefix + "Delta", String.valueOf(jfrDelta.getDifference()));
		map.put(timePrefix + "Base", String.valueOf(jfrDelta.getBase()));
	}

	public String getLabel() {
		// Builds the text first because buildText updates the data's label.
		if (cachedText == null) {
			ensureText();
		}
		return data.getLabel();
	}
}
