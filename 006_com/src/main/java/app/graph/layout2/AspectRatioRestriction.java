/*
 * Output restriction holding one ratio; when applied, it finds or adds the configurator's force
 * builder and sets a falloff from that ratio.
 */
package app.graph.layout2;

import app.layout.force.engine.LayoutConfigurator;

/* Restricts the layout to a predefined aspect ratio. */

class AspectRatioRestriction extends OutputRestriction
  {
    private final double ratio;

    AspectRatioRestriction(double ratio)
    {
      // Passes null to the base constructor, which ignores its argument.
      super(null);
      this.ratio = ratio;
    }

    void applyTo(LayoutConfigurator configurator)
    {
      getOrCreateCage(configurator).setupFalloff(ratio);
    }
    
    public String toString()
    {
      return new StringBuffer()
      .append("Aspect Ratio OutputRestriction ")
      .append(ratio)
      .toString();
    }
  }
