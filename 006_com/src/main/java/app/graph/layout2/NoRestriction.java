/*
 * Restriction behind OutputRestriction.NONE: applying it clears the configurator's force builder,
 * adding one first if none exists, and toString names the constant.
 */
package app.graph.layout2;

import app.layout.force.engine.LayoutConfigurator;

/* Default output restriction */

class NoRestriction extends OutputRestriction
  {
    NoRestriction()
    {
      super(null);
    }

    void applyTo(LayoutConfigurator configurator)
    {
      getOrCreateCage(configurator).clear();
    }
    
    public String toString()
    {
      return "OutputRestriction.NONE";
    }
  }
