/*
 * Holds one history record and moves it to and from a Preferences node under the three key
 * constants.
 */
package com.zendeno.frontend.script.history;

import com.zendeno.script.MethodTarget;

import java.util.prefs.Preferences;

/**
 * A saved script together with the signature of its {@link MethodTarget} and the time it was saved
 */
public class HistoryEntry
{
  public static final String SIGNATURE_KEY = "signature";
  public static final String CODE_KEY = "code";
  public static final String TIME_KEY = "time";

  private String signature;
  private String code;
  private long time;

  /**
   * The time is taken when the entry is created, not when it is saved.
   */
  public HistoryEntry(MethodTarget target, String code)
  {
    this.code = code;
    this.signature = target.getSignature();
    this.time = System.currentTimeMillis();
  }

  /**
   * Missing keys give empty strings and the current time, so a node lacking a signature or code
   * yields an entry that isValid rejects.
   */
  public HistoryEntry(Preferences preferences)
  {
    signature = preferences.get(SIGNATURE_KEY, "");
    code = preferences.get(CODE_KEY, "");
    time = preferences.getLong(TIME_KEY, System.currentTimeMillis());
  }

  public String getSignature()
  {
    return signature;
  }

  public String getCode()
  {
    return code;
  }

  public void save(Preferences preferences)
  {
    preferences.put(SIGNATURE_KEY, signature);
    preferences.put(CODE_KEY, code);
    preferences.putLong(TIME_KEY, time);
  }

  /**
   * The whole signature must be a parenthesized part followed by at least one character, so "(I)V"
   * passes while "()" and "" fail; the code must also be non-empty.
   */
  public boolean isValid()
  {
    return signature.matches("\\(.*\\).+") && !code.isEmpty();
  }

  public long getTime()
  {
    return time;
  }

  /**
   * Ignores the time, so the same code saved twice for one signature counts as one entry;
   * ScriptHistoryModel.addEntry relies on this to drop duplicates.
   */
  @Override
  public boolean equals(Object oo)
  {
    if (this == oo)
      return true;

    if (oo == null || getClass() != oo.getClass())
      return false;

    HistoryEntry that = (HistoryEntry) oo;

    if (!code.equals(that.code))
      return false;
    if (!signature.equals(that.signature))
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    return 31 * signature.hashCode() + code.hashCode();
  }
}
