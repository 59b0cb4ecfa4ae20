/*
 * Abstract force-calculator base carrying an enabled flag, true unless a constructor sets it, with
 * package-level methods to switch and query it.
 */
package layout.force;

public abstract class ToggleBase implements ForceCalculator {
   protected boolean enabled = true;

   protected ToggleBase() {
   }

   protected ToggleBase(boolean enabled) {
      this.enabled = enabled;
   }

   void enable() {
      this.enabled = true;
   }

   void disable() {
      this.enabled = false;
   }

   boolean isEnabled() {
      return this.enabled;
   }

   boolean isDisabled() {
      return !this.enabled;
   }
}
