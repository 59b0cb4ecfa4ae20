/*
 * Base for heap-walker actions that turn the first selected tree path into a query and show its
 * result. actionPerformed first converts the path below the root into a FilterDescriber of named
 * field references. It then asks the subclass's createQuery for an EvaluationRequest and, if one
 * comes back, collects the FilterNode entries on the same path. Finally it hands all of this to
 * the presenter through the overridable buildResult. A null query from the subclass means nothing
 * is shown.
 */
package com.zendeno.frontend.j.c.e.f.f.actions;

import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.NamedReference;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.frontend.calltree.FilterNode;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.details.FilterSelectionView;
import com.zendeno.frontend.views.heapwalker.graph.actions.HeapViewAction;
import com.zendeno.frontend.pathtogc.PathSearchRequest;
import com.zendeno.frontend.filter.value.FilterDescriber;
import com.zendeno.frontend.heapwalker2.AbstractHeapTreeNode;
import com.zendeno.frontend.heapwalker2.PlaceholderNode;
import com.zendeno.frontend.views.heapwalker.graph.heap.references.ReferenceView;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The subclass supplies only createQuery and may replace buildResult. The path, filter-node list
 * and presenter call are shared.
 */
public abstract class BaseObjectAction extends HeapViewAction
{
	/**
	 * Reference view whose selection paths drive every action of this type.
	 */
	private ReferenceView owner;
	/**
	 * Set from outside through setView and read by subclasses through getView. It stays null until
	 * setView is called.
	 */
	private PathSearchRequest view;

	protected BaseObjectAction(ReferenceView owner)
	{
		super(owner.getHeapView());
		this.owner = owner;
	}

	public void setView(PathSearchRequest view)
	{
		this.view = view;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The describer is built before createQuery because subclasses receive it as input for
		// their query.
		FilterDescriber path = buildSelection();
		EvaluationRequest query = createQuery(path);
		// Subclasses return null to abort, for example when a check fails or a dialog yields
		// nothing. In that case no result is shown.
		if (query != null) {
			TreePath treePath = getPath();
			int length = treePath.getPathCount();

			// Filter nodes on the selected path below the root
			List<FilterNode> list;
			// A path made of the root alone gives a null list rather than an empty one. For
			// example, a path of count 4 with FilterNodes at positions 1 and 3 yields a list of
			// two.
			if (length > 1) {
				list = new ArrayList<FilterNode>();
				for (int i = 1; i < length; i++) {
					Object node = treePath.getPathComponent(i);
					if (node instanceof FilterNode) {
						list.add((FilterNode) node);
					}
				}
			} else {
				list = null;
			}

			getPresenter().showResult(query, buildResult(query, path, list));
		}
	}

	/**
	 * Default result view. Subclasses that need to pass more state, such as a filter model,
	 * override this.
	 */
	protected FilterSelectionView buildResult(EvaluationRequest query, FilterDescriber path, List<FilterNode> list)
	{
		return new FilterSelectionView(getWalker(), path, list, query);
	}

	protected abstract EvaluationRequest createQuery(FilterDescriber path);

	protected ReferenceView getOwner()
	{
		return owner;
	}

	public PathSearchRequest getView()
	{
		return view;
	}

	/**
	 * Depth of the walker's current object set, passed by subclasses to the filter dialogs.
	 */
	protected int getLevel(HeapWalkerView walkerView)
	{
		return walkerView.getCurrentObjectSet().getDepth();
	}

	// Translates the selected path below the root into a chain of field references
	private FilterDescriber buildSelection()
	{
		TreePath path = getPath();
		int length = path.getPathCount();

		List<NamedReference> elements = new ArrayList<NamedReference>();
		for (int i = 1; i < length; i++) {
			Object node = path.getPathComponent(i);
			if (node instanceof AbstractHeapTreeNode) {
				ObjectReference reference = ((AbstractHeapTreeNode) node).getReference();
				// Nodes without a reference or target add nothing, so the chain may be shorter
				// than the path.
				if (reference == null || reference.getTarget() == null) {
					continue;
				}
				ClassData classData = reference.getTarget().getClassData();
				if (classData != null) {
					// Field references are resolved by index into the target's field list, and
					// named by the defining class's id and the field's name. Other kinds carry
					// only the target's class id.
					switch (reference.getKind()) {
						case INSTANCE_FIELD:
							ArrayList<FieldDescriptor> fields = classData.getAllFields();
							if (fields != null) {
								FieldDescriptor fd = fields.get(reference.getIndex());
								elements.add(new NamedReference(reference.getKind(), fd.getDefiningClass().getClassId(), fd.getName()));
							} else {
								// When the field list is missing, the target's own class id and an
								// empty name stand in for the field.
								elements.add(new NamedReference(reference.getKind(), classData.getClassId(), ""));
							}
							break;
						case STATIC_FIELD:
							fields = classData.getStaticFields();
							if (fields != null) {
								FieldDescriptor fd = fields.get(reference.getIndex());
								elements.add(new NamedReference(reference.getKind(), fd.getDefiningClass().getClassId(), fd.getName()));
							} else {
								elements.add(new NamedReference(reference.getKind(), classData.getClassId(), ""));
							}
							break;
						default:
							elements.add(new NamedReference(reference.getKind(), classData.getClassId()));
							break;
					}
				} else {
					// With no class data, only the reference kind is recorded.
					elements.add(new NamedReference(reference.getKind()));
				}
			} else if (node instanceof PlaceholderNode) {
				PlaceholderNode placeholderNode = (PlaceholderNode) node;
				// A placeholder whose holder is a class object maps to a static-field step, and
				// any other holder to an instance-field step. The field's defining class and name
				// are taken from the placeholder.
				ReferenceType kind = placeholderNode.getHolder().getKind() == HeapObjectType.CLASS ? ReferenceType.STATIC_FIELD : ReferenceType.INSTANCE_FIELD;
				elements.add(new NamedReference(kind, placeholderNode.getField().getDefiningClass().getClassId(), placeholderNode.getField().getName()));
			}
		}
		// The describer also keeps the last path node as a DefaultMutableTreeNode. The cast
		// requires every selected leaf to be of that type.
		return new FilterDescriber(elements, (DefaultMutableTreeNode) path.getLastPathComponent(), getWalker());
	}

	private TreePath getPath()
	{
		// Requires at least one selection path. Only the first is used, so a multi-selection acts
		// on its first path alone.
		return getOwner().getSelectionPaths2()[0];
	}
}
