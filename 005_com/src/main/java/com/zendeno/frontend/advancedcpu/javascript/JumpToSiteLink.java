/*
 * Hyperlink with a fixed localized label that carries an execution-site method descriptor, which
 * the tree's link handler reads back to open that site.
 */
package com.zendeno.frontend.advancedcpu.javascript;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendMessages;

public class JumpToSiteLink extends StyledLabelHyperlink {
  private MethodDescriptor2 site;
  
  public JumpToSiteLink(MethodDescriptor2 site) {
    super(FrontendMessages.getMessage("jump.to.execution.site.link.label"));
    this.site = site;
  }
  
  public MethodDescriptor2 getSite() {
    return site;
  }
}
