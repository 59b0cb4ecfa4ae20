/*
 * Ways of running commands as another user; each constant holds a localized label, and toString
 * returns it for display.
 */
package com.zendeno.frontend.docker;

import com.zendeno.frontend.Messages2;

public enum SubstituteType {
  NONE(Messages2.get("remote.attach.substitute.type.none")),
  SU(Messages2.get("remote.attach.substitute.type.su")),
  SUDO(Messages2.get("remote.attach.substitute.type.sudo"));

  private final String label;

  SubstituteType(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
