/*
 * Extends Ant's Java task so the launched program runs in a forked JVM with one extra VM argument
 * built from the profiling attributes. executeJava forces forking and builds a g configuration
 * from a.a() and the attributes. h.a turns that configuration into the parameter, which is logged,
 * added as a jvmarg, and followed by the normal Java task run. A configuration error becomes a
 * BuildException that carries only its message.
 */
package com.zendeno.ant;

import com.zendeno.buildtools.InvalidConfigException;
import com.zendeno.buildtools.g;
import com.zendeno.buildtools.h;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Java;

/**
 * The ant {@link org.apache.tools.ant.Task} which allows the user to specify the VM parameter which
 * enables profiling.
 *
 */
public class ProfileTask extends Java {

  /**
   * port and sessionId are ints, so they default to 0 when the build file omits them.
   */
  private int port;

  private boolean nowait;

  private boolean offline;

  private File configFile;

  private int sessionId;

  private String debugOptions;

  @Override
  public void init() throws BuildException {
    super.init();

    a.b();
  }

  public void setPort(final int port) {
    this.port = port;
  }

  public void setNowait(final boolean nowait) {
    this.nowait = nowait;
  }

  public void setOffline(final boolean offline) {
    this.offline = offline;
  }

  public void setSessionId(final int sessionId) {
    this.sessionId = sessionId;
  }

  public void setConfigFile(final File configFile) {
    this.configFile = configFile;
  }

  public void setDebugOptions(final String debugOptions) {
    this.debugOptions = debugOptions;
  }

  @Override
  public int executeJava() throws BuildException {
    // Ant applies jvmarg values only to a forked JVM, so forking is forced regardless of the fork
    // attribute.
    setFork(true);

    g config = new g(a.a(), port, nowait,
        offline, configFile, sessionId, parseDebugOptions(debugOptions));
    try {
      String vmParameter = h.a(config);
      getProject().log("profiling VM parameter: " + vmParameter);

      createJvmarg().setValue(vmParameter);

      return super.executeJava();
    } catch (InvalidConfigException e) {
      // Only the message is kept; the original exception is not attached as the cause.
      throw new BuildException(e.getMessage());
    }
  }

  /**
   * Null or empty input gives null rather than an empty list, and pieces are not trimmed, so "a,
   * b" yields "a" and " b".
   */
  private List<String> parseDebugOptions(final String debugOptions) {
    if ((debugOptions == null) || debugOptions.isEmpty()) {
      return null;
    }
    return Arrays.asList(debugOptions.split(","));
  }

}
