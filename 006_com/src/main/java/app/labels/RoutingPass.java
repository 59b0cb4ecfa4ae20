package app.labels;

import app.layout.Diagram;
import app.layout.Layouter;
import app.layout.Pass;

/**
 * A layout pass that delegates to the owner's layout.
 */
class RoutingPass extends Pass
{
   private final LayoutBase owner;

   RoutingPass(LayoutBase owner, Layouter layouter)
   {
      super(layouter);

      this.owner = owner;
   }

   protected void applyTo(Diagram diagram)
   {
      // The whole diagram goes to the owner's layout.
      owner.doLayout(diagram);
   }
}
