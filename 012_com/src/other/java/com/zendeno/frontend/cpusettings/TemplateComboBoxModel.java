/*
 * Lists profiling templates for a combo box: default templates first, then user templates, then
 * the CUSTOMIZED_ITEM string last. It also supplies the description text for whichever entry is
 * selected.
 */
package com.zendeno.frontend.cpusettings;

import com.zendeno.frontend.classpath.SessionInfoSettings;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class TemplateComboBoxModel extends DefaultComboBoxModel
{
   /**
    * The model's only String entry; getDescription and ProfilingSettingsPanel tell it apart from
    * templates by its type.
    */
   public static final String CUSTOMIZED_ITEM = "[Customized Settings]";

   private static final String CUSTOMIZED_DESCRIPTION = "The profiling settings have been customized. See the performance indicators below for further information.";

   public TemplateComboBoxModel(List<SessionInfoSettings> defaultTemplates, List<SessionInfoSettings> userTemplates)
   {
      for (SessionInfoSettings template : defaultTemplates)
         addElement(template);
      for (SessionInfoSettings template : userTemplates)
         addElement(template);
      // DefaultComboBoxModel selects the first element added, so the first default template starts
      // selected, or this item if both lists are empty.
      addElement(CUSTOMIZED_ITEM);
   }

   public String getDescription()
   {
      Object item = getSelectedItem();
      if (item instanceof String)
         return CUSTOMIZED_DESCRIPTION;
      else
      {
         SessionInfoSettings template = (SessionInfoSettings) item;
         // A null selection, or a template whose description is empty, falls back to the generic
         // user-defined template text.
         if (template == null || template.getDescription().equals(""))
            return "This is a user-defined profiling settings template. See the performance indicators below for further information.";
         else
            return template.getDescription();
      }
   }
}
