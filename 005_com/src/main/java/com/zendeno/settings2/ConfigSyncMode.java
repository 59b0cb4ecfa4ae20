/*
 * Holds the ways a changed config file is made active for the next profiling run. Each mode
 * carries a key, a numeric code string, a localized label and an HTML description. describe,
 * getKey, hasCode and toString expose these values through the Describable, NamedEnum, CodedValue
 * and display roles. The declaration order MANUAL, SSH, COPY, COMMAND does not follow the codes 1,
 * 4, 2, 3, so values() is not sorted by code.
 */
package com.zendeno.settings2;

import com.welneria.framework.listener.CodedValue;
import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum ConfigSyncMode implements Describable, NamedEnum, CodedValue {
  MANUAL("manual", "1", MessageBundle.getMessage("config.sync.mode.manual"),
    MessageBundle.getText("config.sync.mode.manual", "After you change your profiling settings, you have to copy the config file yourself if you want the new settings to become active for the next profiling run.")),
  SSH("ssh", "4", MessageBundle.getMessage("config.sync.mode.ssh"),
    MessageBundle.getText("config.sync.mode.ssh", "This mode is only available if the session connects to a remote machine via SSH. The config file is copied via SSH to the specified directory on the remote machine.")),
  COPY("copy", "2", MessageBundle.getMessage("config.sync.mode.copy"),
    MessageBundle.getText("config.sync.mode.copy", "When the profiling settings are changed, the config file is copied to the specified directory on the local machine.")),
  COMMAND("command", "3", MessageBundle.getMessage("config.sync.mode.command"),
    MessageBundle.getText("config.sync.mode.command",
      "Execute an arbitrary command when the profiling settings are changed. For example you could invoke <tt>ssh</tt> to copy the config file to a remote computer." +
        "<p>No terminal window is shown during the execution. If you have to show a terminal window on Windows, you can use</p>" +
        "<p><tt>cmd.exe /C \"start /WAIT cmd.exe /C [your command here]\"</tt></p>" +
        "<p>You can use the variable <tt>$CONFIG</tt> to <b>reference the local config file</b>.</p>"));

  private final String value;
  /**
   * Each constant has its own code from "1" to "4", and codes are compared as exact strings.
   */
  private final String code;
  private final String label;
  private final String description;

  ConfigSyncMode(String value, String code, String label, String description) {
    this.value = value;
    this.code = code;
    this.label = label;
    this.description = description;
  }

  @Override
  public String describe() {
    return description;
  }

  @Override
  public String getKey() {
    return value;
  }

  public ConfigSyncMode[] getAll() {
    return values();
  }

  @Override
  public boolean hasCode(String name) {
    // Every constant has a non-null code, so a null argument always yields false; hasCode("4") is
    // true only for SSH, and "04" matches nothing.
    return code != null && Objects.equals(code, name);
  }

  @Override
  public String toString() {
    // Shows the localized label, not the key, so a list of these renders readably.
    return label;
  }

  @Override
  public Enum[] getValues() {
    return getAll();
  }
}
