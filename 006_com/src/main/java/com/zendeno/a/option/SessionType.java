/*
 * Kinds of profiling session. Each constant has the code returned by getValue, a display name
 * returned by toString, an icon file and the AttachMode it belongs to. UNKNOWN has no icon and no
 * mode, so valuesFor never returns it for ATTACH or LAUNCH.
 */
package com.zendeno.a.option;

import com.welneria.framework.platform.Labeled;
import com.install4j.api.Util;

import java.util.ArrayList;
import java.util.List;

public enum SessionType implements Labeled {
  UNKNOWN("", "unknown", null, null),
  LOCAL_ATTACH("6", "Select from all local JVMs", "session_local_attach_16.png", AttachMode.ATTACH),
  REMOTE_ATTACH("2", "Attach to profiled JVM (local or remote)", "session_remote_attach_16.png", AttachMode.ATTACH),
  APPLICATION("1", "Application", "session_application_16.png", AttachMode.LAUNCH),
  APPLET("3", "Applet", "session_applet_16.png", AttachMode.LAUNCH),
  WEBSTART("5", "Web Start", "session_webstart_16.png", AttachMode.LAUNCH);

  private String code;

  private String dispaPlayName;

  private String icon;

  private AttachMode attachMode;

  /**
   * Returns the session types of the given mode; Web Start is left out on macOS.
   */
  public static SessionType[] valuesFor(AttachMode attachMode) {
    // Example: valuesFor(LAUNCH) gives APPLICATION, APPLET and WEBSTART in declaration order, or
    // only the first two on macOS; valuesFor(ATTACH) gives LOCAL_ATTACH, then REMOTE_ATTACH.
    List result = new ArrayList();
    SessionType[] values = values();
    for (SessionType value : values) {
      if (value.getAttachMode() == attachMode && (!Util.isMacOS() || value != WEBSTART))
        result.add(value);
    }
    return (SessionType[]) result.toArray(new SessionType[result.size()]);
  }

  SessionType(String code, String dispaPlayName, String icon, AttachMode attachMode) {
    this.code = code;
    this.dispaPlayName = dispaPlayName;
    this.icon = icon;
    this.attachMode = attachMode;
  }

  public AttachMode getAttachMode() {
    return this.attachMode;
  }

  public String getIcon() {
    return this.icon;
  }

  @Override
  public String getValue() {
    return this.code;
  }

  public SessionType[] getAll() {
    return values();
  }

  @Override
  public String toString() {
    return this.dispaPlayName;
  }

  @Override
  public Enum[] getConstants() {
    return getAll();
  }
}
