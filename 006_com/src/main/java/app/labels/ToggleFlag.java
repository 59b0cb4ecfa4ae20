/*
 * Holds one on/off state, starting disabled, exposed through both the Flag and Toggle interfaces.
 */
package app.labels;

import graph.transform.Flag;
import graph.transform.Toggle;

class ToggleFlag implements Flag, Toggle
{

   private boolean enabled = false;

   public boolean isEnabled()
   {
      return enabled;
   }

   public void setEnabled(boolean value)
   {
      enabled = value;
   }

}
