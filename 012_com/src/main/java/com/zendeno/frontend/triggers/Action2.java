/*
 * Base for named actions: the name is fixed at construction, and isNonBlank rejects
 * whitespace-only strings.
 */
package com.zendeno.frontend.triggers;

import com.app.core.XmlSettingsBean;

public abstract class Action2 extends XmlSettingsBean {
   private String name;

   protected Action2(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   protected boolean isNonBlank(String s) {
      return s.trim().length() > 0;
   }
}
