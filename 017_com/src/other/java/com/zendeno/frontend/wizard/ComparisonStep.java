package com.zendeno.frontend.wizard;

import com.zendeno.frontend.FrontendApplication;

import javax.swing.JComponent;

/**
 * Abstract base class for validation steps of a comparison wizard page.
 */
public abstract class ComparisonStep
{

   /**
    * A message that is passed to the comparison wizard when the step is applied.
    */
   protected String message;

   private String preferenceKey;

   /**
    * Default level 2, used whenever setPreferenceLevel is never called.
    */
   private int preferenceLevel = 2;

   /**
    * The component that is focussed when the step is applied.
    */
   private JComponent focusComponent;


   /**
    * Check if the requirements of this step are met.
    *
    * @param wizard  The comparison wizard
    * @return Whether the requirements of this step are met
    */
   public abstract boolean isValid(ComparisonWizard wizard);

   /**
    * Return whether the message is passed to the wizard before the preference
    * is handled. <code>true</code> means before, <code>false</code> means after.
    *
    * @return Whether the message is passed to the wizard before the preference is handled
    */
   public abstract boolean isDeferred();

   /**
    * Set the message that describes the problem.
    *
    * @param message The message that describes the problem
    */
   public void setMessage(String message) {
      this.message = message;
   }

   /**
    * Set the preference key.
    *
    * @param key The preference key
    */
   public void setPreferenceKey(String key) {
      this.preferenceKey = key;
   }

   /**
    * Set the preference level.
    *
    * @param preferenceLevel The preference level
    */
   public void setPreferenceLevel(int preferenceLevel) {
      this.preferenceLevel = preferenceLevel;
   }

   /**
    * Set the component that should be given focus if the step doesn't
    * validate.
    *
    * @param focusComponent The component that should be given focus if the step doesn't validate
    */
   public void setFocusComponent(JComponent focusComponent) {
      this.focusComponent = focusComponent;
   }

   /**
    * Apply this step.
    *
    * @param wizard  The comparison wizard
    */
   public void apply(ComparisonWizard wizard) {
      // isDeferred is checked on both sides of the preference handling, so the message is shown
      // exactly once: before it when true, after it when false.
      if (isDeferred()) {
         applyMessage(wizard);
      }
      if (preferenceKey != null) {
         FrontendApplication.handlePreference(wizard.getOwnerWindow(), preferenceKey, preferenceLevel);
      }
      if (!isDeferred()) {
         applyMessage(wizard);
      }
      // Batch mode skips both the message and the focus request.
      if (focusComponent != null && shouldFocus()) {
         focusComponent.requestFocus();
      }
   }

   private void applyMessage(ComparisonWizard wizard) {
      if (message != null && shouldFocus()) {
         wizard.showMessage(message);
      }
   }

   private boolean shouldFocus() {
      return !FrontendApplication.getInstance().isBatchMode();
   }

}
