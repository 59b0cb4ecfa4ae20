/*
 * Shows the heap walker's references in the incoming direction. It plugs the INCOMING data source,
 * IncomingReferenceNode entries, an incoming model, a renderer and a column sorter into the shared
 * reference-tree base. It also adds two reference actions to the layout, one of which gets its own
 * button. Both actions are created in initSortActions, and initComponents, configureLayout,
 * updateActions and disableControls dereference them, so initSortActions has to run before any of
 * those.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.welneria.framework.gui.action.ActionLayout;
import com.zendeno.core.dump.graph.ReferenceDirection;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.ObjectReference;
import com.zendeno.frontend.ui.view.tree.ColumnSorter;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.objects.ReferenceContext;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceController;
import com.zendeno.frontend.heapwalker.references.ReferenceListItem;
import com.zendeno.frontend.views.heapwalker.objects.references.tree.actions.FirstReferenceAction;
import com.zendeno.frontend.views.heapwalker.objects.references.tree.actions.SecondReferenceAction;

import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class IncomingReferencesView extends AbstractReferenceTreeView
{
   private static final String TYPE_NAME = "incoming";

   private FirstReferenceAction firstAction;
   private SecondReferenceAction secondAction;
   private JButton actionButton;

   public IncomingReferencesView(ReferenceContext view)
   {
      super(view);
   }

   public FirstReferenceAction getFirstAction()
   {
      return firstAction;
   }

   public SecondReferenceAction getSecondAction()
   {
      return secondAction;
   }

   @Override
   protected ReferenceDirection getDataSource()
   {
      return ReferenceDirection.INCOMING;
   }

   protected IncomingReferenceModel createModel()
   {
      return new IncomingReferenceModel(this);
   }

   @Override
   protected AbstractReferenceNode createEntryNode(ObjectReference reference, HeapObject object)
   {
      // The entry node wraps the reference's source, the referring object, and ignores the object
      // argument.
      return new IncomingReferenceNode(reference.getSource(), reference, getTreeContext());
   }

   @Override
   protected String getTitle()
   {
      return HeapWalkerMessages.getString("heap.walker.incoming.references.view.title");
   }

   @Override
   protected void updateActions(List<ReferenceListItem> references, boolean hasClass,
                                TreePath[] selections)
   {
      super.updateActions(references, hasClass, selections);
      // The second action depends only on whether the selection includes a class.
      secondAction.setEnabled(hasClass);
      boolean hasInstance;
      // The first action is enabled only for exactly one selected item that has an object or has
      // no reference; an empty or multiple selection disables it.
      if( references.size() == 1 )
      {
         ReferenceListItem item = references.getFirst();
         hasInstance = (item.getObject() != null || item.getReference() == null);
      }
      else
         hasInstance = false;
      firstAction.setEnabled(hasInstance);
   }

   @Override
   protected void initSortActions()
   {
      super.initSortActions();
      firstAction = new FirstReferenceAction(this);
      secondAction = new SecondReferenceAction(this);
   }

   @Override
   protected void initComponents()
   {
      super.initComponents();
      actionButton = firstAction.createButton();
   }

   @Override
   public void disableControls()
   {
      super.disableControls();
      firstAction.setEnabled(false);
   }

   @Override
   protected void configureLayout(ActionLayout layout)
   {
      super.configureLayout(layout);
      layout.add(firstAction, ActionLayout.DEFAULT);
      layout.add(secondAction, ActionLayout.DEFAULT);
      layout.addSeparator(ActionLayout.DEFAULT);
   }

   @Override
   public void addToBox(Box box)
   {
      super.addToBox(box);
      box.add(actionButton);
   }

   @Override
   public String getKey()
   {
      return TYPE_NAME;
   }

   @Override
   public TreeCellRenderer getCellRenderer2()
   {
      // Each call creates a new renderer bound to the current session and provider.
      return new IncomingCellRenderer(getSession(), getProvider());
   }

   @Override
   protected ColumnSorter createColumnSorter()
   {
      return new IncomingColumnSorter(this);
   }

   @Override
   protected HeapObject getObjectOf(AbstractObjectNode node)
   {
      if( node instanceof AbstractReferenceNode )
      {
         // For reference nodes, the object acted on is the referrer, not the node's own object.
         return ((AbstractReferenceNode)node).getReference().getSource();
      }
      else
      {
         return super.getObjectOf(node);
      }
   }

   @Override
   protected ReferenceNodeFactory createNodeFactory2()
   {
      // Each call builds a separate model, so the node factory and the controller are distinct
      // instances.
      return createModel();
   }

   @Override
   protected AbstractReferenceController createController()
   {
      return createModel();
   }
}
