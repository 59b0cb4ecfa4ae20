/*
 * Pairs one TreeModelEvent with a type code so TreeEventBatcher can hold it during a batch and
 * deliver it to the tree listeners later.
 */
package app.tree;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

final class PendingTreeEvent
{
   TreeModelEvent event;

   /**
    * Codes match the constants in SortedTreeModel; any other value makes fire throw, but only when
    * there are listeners.
    */
   byte type;

   PendingTreeEvent(TreeModelEvent e, byte t)
   {
      this.event = e;
      this.type = t;
   }

   void fire(ArrayList listeners)
   {
      if(listeners != null && !listeners.isEmpty())
      {
         // Listeners are copied to an array first so one that adds or removes listeners during
         // dispatch does not disturb this loop.
         TreeModelListener[] tmp = new TreeModelListener[listeners.size()];
         listeners.toArray(tmp);
         switch(type)
         {
         case 2: // changed
            for(int i = 0; i < tmp.length; i++)
               tmp[i].treeNodesChanged(event);
            break;

         case 1: // inserted
            for(int i = 0; i < tmp.length; i++)
               tmp[i].treeNodesInserted(event);
            break;

         case 0: // removed
            for(int i = 0; i < tmp.length; i++)
               tmp[i].treeNodesRemoved(event);
            break;

         case 3: // structure changed
            for(int i = 0; i < tmp.length; i++)
               tmp[i].treeStructureChanged(event);
            break;

         default:
            throw new IllegalArgumentException("Unknown event type " + type);
         }
      }
   }
}
