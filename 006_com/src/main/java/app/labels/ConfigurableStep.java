package app.labels;

import app.layout.Diagram;
import app.layout.EdgeRouter;
import app.layout.Layouter;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;

/**
 * Resets the edges selected by the data provider that is registered in the
 * diagram under the configured value.
 */
public class ConfigurableStep implements Layouter
{
   /**
    * Key of the data provider that selects the edges.
    */
   Object value = Layouter.DEFAULT_KEY;

   /**
    * Returns the value for this step.
    */
   public Object getValue()
   {
      return value;
   }

   /**
    * Sets the value to the given parameter.
    */
   public void setValue(Object value)
   {
      // The key selects the edge provider, so null is refused.
      if (value == null)
      {
         throw new IllegalArgumentException("null");
      }

      this.value = value;
   }

   /**
    * Always returns true as this layouter is valid for every diagram.
    */
   public boolean canLayout(Diagram diagram)
   {
      // No precondition on the diagram.
      return true;
   }

   /**
    * Resets every selected edge of the diagram.
    */
   public void doLayout(Diagram diagram)
   {
      boolean debug = LayoutBase.debugFlag;
      // A provider must be registered in the diagram under the current key.
      DataProvider selection = diagram.dataProvider(getValue());

      EdgeCursor edges = diagram.edgeCursor();

      while (edges.valid())
      {
         Edge edge = edges.edge();

         if (selection.contains(edge))
         { // Resets the current edge if it is selected.
            // Edges the provider does not select are left untouched.
            EdgeRouter.resetEdge(diagram, edge);
         }

         edges.next();

         if (debug)
            break;

      }
   }
}
