/*
 * Client property names that flag a component for, or against, a preceding separator.
 */
package com.welneria.framework.gui.menutoolbar;

public interface SpacerKeys {

  String SPACER = "spacer";
  String PREVENT_SPACER = "preventSpacer";

}
