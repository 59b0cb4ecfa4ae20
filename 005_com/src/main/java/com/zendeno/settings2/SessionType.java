/*
 * Lists the session types known to the settings. Each type carries a key, an optional numeric
 * code, a localized label, an icon file name and the launch-level kind it belongs to, either
 * ATTACH or LAUNCH. ofKind groups the types by that kind, and hasCode matches the code for the
 * CodedValue role. UNKNOWN has an empty key and a null code, icon and kind. KUBERNETES has no code
 * and reuses the remote attach icon.
 */
package com.zendeno.settings2;

import com.welneria.framework.listener.CodedValue;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public enum SessionType implements NamedEnum, CodedValue {
  /**
   * With a null kind, UNKNOWN is left out of ofKind for any non-null kind, and ofKind(null)
   * returns only this constant.
   */
  UNKNOWN("", null, MessageBundle.getMessage("session.type.unknown"), null, null),
  LOCAL_ATTACH("local", "6", MessageBundle.getMessage("session.type.local.attach"), "session_local_attach_16.png", com.zendeno.launch.SessionType.ATTACH),
  REMOTE_ATTACH("remote", "2", MessageBundle.getMessage("session.type.remote.attach"), "session_remote_attach_16.png", com.zendeno.launch.SessionType.ATTACH),
  APPLICATION("launch", "1", MessageBundle.getMessage("session.type.application"), "session_application_16.png", com.zendeno.launch.SessionType.LAUNCH),
  WEBSTART("webStart", "5", MessageBundle.getMessage("session.type.web.start"), "session_webstart_16.png", com.zendeno.launch.SessionType.LAUNCH),
  KUBERNETES("kubernetes", null, MessageBundle.getMessage("session.type.kubernetes"), "session_remote_attach_16.png", com.zendeno.launch.SessionType.ATTACH);

  private final String value;
  private final String code;
  private final String label;
  private final String iconFileName;
  private final com.zendeno.launch.SessionType kind;

  /**
   * Keeps declaration order: ofKind(ATTACH) yields LOCAL_ATTACH, REMOTE_ATTACH, KUBERNETES, and
   * ofKind(LAUNCH) yields APPLICATION, WEBSTART; a kind with no match gives an empty array.
   */
  public static SessionType[] ofKind(com.zendeno.launch.SessionType kind) {
    List<SessionType> result = new ArrayList<>();
    for(SessionType sessionType : values()) {
      if (sessionType.getKind() == kind) {
        result.add(sessionType);
      }
    }

    return result.toArray(new SessionType[0]);
  }

  SessionType(String value, String code, String label, String iconFileName, com.zendeno.launch.SessionType kind) {
    this.value = value;
    this.code = code;
    this.label = label;
    this.iconFileName = iconFileName;
    this.kind = kind;
  }

  public com.zendeno.launch.SessionType getKind() {
    return kind;
  }

  public String getIconFileName() {
    return iconFileName;
  }

  @Override
  public String getKey() {
    return value;
  }

  @Override
  public boolean hasCode(String name) {
    // The null guard means UNKNOWN and KUBERNETES match no code at all, not even null.
    return code != null && Objects.equals(code, name);
  }

  public SessionType[] getAll() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }

  @Override
  public Enum[] getValues() {
    return getAll();
  }
}
