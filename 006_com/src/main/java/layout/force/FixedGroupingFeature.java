/*
 * Registers fixed-group support on a layout configurator. It requires another feature that it
 * loads by class name, adds a GroupingFeature, and creates one FixedGroupingState that serves both
 * as a state handler and as the state refreshed by a FixedGroupingUpdater.
 */
package layout.force;

public class FixedGroupingFeature extends Feature {
   public static final Object FIXED_GROUP_NODE_DP_KEY = "y.layout.organic.generic.FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY";
   static Class featureClass;

   public void configure(LayoutConfigurator configurator) {
      super.configure(configurator);
      // The Class is resolved on first use and cached in the static field, after super.configure
      // has run.
      this.requireFeature(configurator, featureClass != null ? featureClass : (featureClass = classForName("b.f.g.a.q")));
      configurator.addFeature(new GroupingFeature());
      FixedGroupingState state = new FixedGroupingState(configurator);
      configurator.addStateHandler(state);
      configurator.addUpdater(new FixedGroupingUpdater(this, state));
   }

   static Class classForName(String name) {
      Class type;
      try {
         type = Class.forName(name);
      } catch (ClassNotFoundException e) {
         // A missing class is rethrown as NoClassDefFoundError carrying the lookup message.
         throw new NoClassDefFoundError(e.getMessage());
      }

      return type;
   }
}
