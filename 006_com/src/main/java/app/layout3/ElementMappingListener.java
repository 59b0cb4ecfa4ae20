/*
 * Wraps a copy factory so that it records model/view correspondences for everything copied between
 * graphs. initialize creates fresh lists, and copyNode and copyEdge note each source element
 * before delegating. finish writes the pairs into mapping stores looked up through the manager,
 * clears the lists and calls the delegate's finish. Calls must come in that order, because the
 * lists exist only between initialize and finish.
 */
package app.layout3;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.CopyFactory;
import java.util.Map;

final class ElementMappingListener implements CopyFactory
{
	private final ModelViewManager owner;
	private final CopyFactory delegate;
	/**
	 * Source elements copied since initialize; null outside an initialize/finish pair.
	 */
	private ElementList newNodes;
	private EdgeList newEdges;

	ElementMappingListener(ModelViewManager m, CopyFactory delegate)
	{
		this.owner = m;
		// When no delegate is supplied, copies are made by a DefaultCopyFactory.
		this.delegate = delegate == null ? createDefaultDelegate() : delegate;
		this.newNodes = null;
		this.newEdges = null;
	}

	public Node3 copyNode(Graph target, Node3 source)
	{
		newNodes.add(source);
		return delegate.copyNode(target, source);
	}

	public Edge copyEdge(Graph target, Node3 src, Node3 tgt, Edge source)
	{
		newEdges.add(source);
		return delegate.copyEdge(target, src, tgt, source);
	}

	public Graph getGraph()
	{
		return delegate.getGraph();
	}

	public void initialize(Graph source, Graph target)
	{
		delegate.initialize(source, target);
		this.newEdges = new EdgeList();
		this.newNodes = new ElementList();
	}

	public void finish(Graph source, Graph target, Map nodeMap, Map edgeMap)
	{
		boolean flag = NodeRealizer.debugFlag;
		// Which side is the manager's graph picks the case: model to view, view to model, or view
		// to view.
		boolean fromModel = source == ModelViewManager.getGraph(owner);
		boolean toModel = target == ModelViewManager.getGraph(owner);

		if (!newNodes.isEmpty())
		{
			// Model to view: keys are model nodes and copies are view nodes, so both maps belong
			// to the target. Copying model node m to c sets modelToView(m)=c and viewToModel(c)=m.
			if (fromModel)
			{
				TypedStore modelToView = (TypedStore) ModelViewManager.lookupAttribute(owner, target, ModelViewManager.getModel2ViewNodesKey());
				TypedStore viewToModel = (TypedStore) ModelViewManager.lookupAttribute(owner, target, ModelViewManager.getView2ModelNodesKey());

				for (NodeCursor c = newNodes.cursor(); c.valid(); c.next())
				{
					Node3 key = c.node();
					Object value = nodeMap.get(key);
					modelToView.setObject(key, value);
					viewToModel.setObject(value, key);

					if (flag)
						return;
				}
			}
			else if (toModel)
			{
				// View to model: the copy is the model node, so the source view's maps get key and
				// copy swapped. View node v copied to model node m gives modelToView(m)=v and
				// viewToModel(v)=m.
				TypedStore modelToView = (TypedStore) ModelViewManager.lookupAttribute(owner, source, ModelViewManager.getModel2ViewNodesKey());
				TypedStore viewToModel = (TypedStore) ModelViewManager.lookupAttribute(owner, source, ModelViewManager.getView2ModelNodesKey());

				for (NodeCursor c = newNodes.cursor(); c.valid(); c.next())
				{
					Node3 key = c.node();
					Object value = nodeMap.get(key);
					modelToView.setObject(value, key);
					viewToModel.setObject(key, value);

					if (flag)
						return;
				}
			}
			else
			{
				// View to view: each source node's model node comes from the source view's
				// view-to-model data, and the target's maps then link that model node to the new
				// copy. If a stands for m and is copied to b, the target gets m→b and b→m.
				DataProvider provider = ModelViewManager.lookupAttribute(owner, source, ModelViewManager.getView2ModelNodesKey());
				TypedStore modelToView = (TypedStore) ModelViewManager.lookupAttribute(owner, target, ModelViewManager.getModel2ViewNodesKey());
				TypedStore viewToModel = (TypedStore) ModelViewManager.lookupAttribute(owner, target, ModelViewManager.getView2ModelNodesKey());

				for (NodeCursor c = newNodes.cursor(); c.valid(); c.next())
				{
					Node3 key = c.node();
					Object model = provider.get(key);
					Object view = nodeMap.get(key);
					modelToView.setObject(model, view);
					viewToModel.setObject(view, model);

					if (flag)
						return;
				}
			}
		}

		// Edges follow the same three cases, using the edge maps and the edge copy map.
		if (!newEdges.isEmpty())
		{
			if (fromModel)
			{
				EdgeMap em1 = (EdgeMap) ModelViewManager.lookupAttribute(owner, target, ModelViewManager.getModel2ViewEdgesKey());
				EdgeMap em2 = (EdgeMap) ModelViewManager.lookupAttribute(owner, target, ModelViewManager.getView2ModelEdgesKey());

				for (EdgeCursor c = newEdges.cursor(); c.valid(); c.next())
				{
					Edge key = c.edge();
					Object value = edgeMap.get(key);
					em1.set(key, value);
					em2.set(value, key);

					if (flag)
						return;
				}
			}
			else if (toModel)
			{
				EdgeMap em1 = (EdgeMap) ModelViewManager.lookupAttribute(owner, source, ModelViewManager.getModel2ViewEdgesKey());
				EdgeMap em2 = (EdgeMap) ModelViewManager.lookupAttribute(owner, source, ModelViewManager.getView2ModelEdgesKey());

				for (EdgeCursor c = newEdges.cursor(); c.valid(); c.next())
				{
					Edge key = c.edge();
					Object value = edgeMap.get(key);
					em1.set(value, key);
					em2.set(key, value);

					if (flag)
						return;
				}
			}
			else
			{
				EdgeMap em1 = (EdgeMap) ModelViewManager.lookupAttribute(owner, source, ModelViewManager.getView2ModelEdgesKey());
				EdgeMap em2 = (EdgeMap) ModelViewManager.lookupAttribute(owner, target, ModelViewManager.getModel2ViewEdgesKey());
				EdgeMap em3 = (EdgeMap) ModelViewManager.lookupAttribute(owner, target, ModelViewManager.getView2ModelEdgesKey());

				for (EdgeCursor c = newEdges.cursor(); c.valid(); c.next())
				{
					Edge key = c.edge();
					Object model = em1.get(key);
					Object view = edgeMap.get(key);
					em2.set(model, view);
					em3.set(view, model);

					if (flag)
						return;
				}
			}
		}

		// Clearing the lists before delegating ends this copy session; the next one needs
		// initialize again.
		newEdges = null;
		newNodes = null;
		delegate.finish(source, target, nodeMap, edgeMap);
	}

	CopyFactory getDelegate()
	{
		return this.delegate;
	}

	private CopyFactory createDefaultDelegate()
	{
		return new DefaultCopyFactory();
	}
}
