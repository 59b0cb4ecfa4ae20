/*
 * Immutable choice of the user agent commands run as: the SSH login user itself (NONE), or a named
 * user reached through su or sudo with the stored password.
 */
package com.zendeno.frontend.docker;

import com.zendeno.frontend.FrontendMessages;

import java.util.Objects;

public class SshLoginUser {
  /**
   * Shared presets: no substitution with empty name and password, and su to root with an empty
   * password.
   */
  public static final SshLoginUser noSubstitute = new SshLoginUser(SubstituteType.NONE, "", "");
  public static final SshLoginUser rootSu = new SshLoginUser(SubstituteType.SU, "root", "");
  private final SubstituteType substituteType;
  private final String userName;
  private final String password;

  public SshLoginUser(SubstituteType substituteType, String userName, String password) {
    this.substituteType = substituteType;
    this.userName = userName;
    this.password = password;
  }

  public boolean isRoot() {
    // Compares only the name, whatever the substitute type.
    return Objects.equals(userName, "root");
  }

  public SubstituteType getSubstituteType() {
    return substituteType;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  /**
   * The verbose form matches toString, so user "bob" via SUDO gives "bob" plus the via label
   * filled with "sudo". The short form is the current-user label or the bare name.
   */
  public String describe(boolean verbose) {
    StringBuilder sb = new StringBuilder();
    if (verbose) {
      if (substituteType == SubstituteType.NONE) {
        sb.append(FrontendMessages.getMessage("ssh.login.user.label"));
      } else {
        sb.append(userName);
        sb.append(" (").append(FrontendMessages.getMessage("via.0.label", substituteType.name().toLowerCase())).append(")");
      }
    } else {
      if (substituteType == SubstituteType.NONE) {
        return FrontendMessages.getMessage("current.user.label");
      } else {
        return userName;
      }
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (substituteType == SubstituteType.NONE) {
      sb.append(FrontendMessages.getMessage("ssh.login.user.label"));
    } else {
      sb.append(userName);
      sb.append(" (").append(FrontendMessages.getMessage("via.0.label", substituteType.name().toLowerCase())).append(")");
    }
    return sb.toString();
  }
}
