/*
 * Builds the JVM command-line option that loads the native profiling agent. buildCommand gathers
 * agent parameters from a port and an OptionWriter, puts them and the library name into a
 * -agentpath template, and prefixes -Xshareclasses:none for either OpenJ9 JVM type. OptionWriter
 * implementations append comma-separated options to a shared parameter buffer. JvmType and
 * JvmConfig carry the selected JVM kind that drives the OpenJ9 branch.
 */
package com.zendeno.frontend.agent;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.listener.Describable;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.probe.Platform;

import java.util.ArrayList;
import java.util.List;

public class AgentCommandLine {

  private static final String PARAM_TOKEN = "${PARAM}";
  private static final String LIBRARY_TOKEN = "${LIBRARY}";
  /**
   * Both tokens are replaced in expandTemplate, so the result takes the form
   * -agentpath:<library>=<params>.
   */
  private static final String AGENT_TEMPLATE = "-agentpath:" + LIBRARY_TOKEN + "=" + PARAM_TOKEN;

  public static String buildCommand(int port, OptionWriter optionWriter, String nativeLibraryName, JvmConfig jvmConfig) {
    StringBuilder sb = new StringBuilder();

    // OPENJ9 and OLD_OPENJ9 both take this branch, because isOpenJ9 accepts either. The trailing
    // space separates this flag from the agent option.
    if (jvmConfig.getJvmType().isOpenJ9()) {
      sb.append("-Xshareclasses:none ");
    }

    sb.append(expandTemplate(AGENT_TEMPLATE, buildAgentParams(port, optionWriter), nativeLibraryName));
    return sb.toString();
  }

  // Splits the template into arguments, substitutes the tokens and quotes arguments that contain spaces.
  private static String expandTemplate(String template, String params, String libraryName) {
    List<String> parts = new ArrayList<String>();
    ListUtil.splitArguments(parts, template);
    StringBuilder result = new StringBuilder();
    for (String part : parts) {
      String expanded1 = ListUtil.replace(part, PARAM_TOKEN, params);
      String expanded2 = ListUtil.replace(expanded1, LIBRARY_TOKEN, libraryName);
      // A part is quoted as a whole once a substitution brings in a space, for example a library
      // path under a directory whose name has a space, so that it stays one argument.
      if (expanded2.indexOf(' ') > -1) {
        expanded2 = "\"" + expanded2 + "\"";
      }
      if (result.length() > 0) {
        result.append(' ');
      }
      result.append(expanded2);
    }
    return result.toString();
  }

  private static String buildAgentParams(int port, OptionWriter ow) {
    StringBuilder sb = new StringBuilder();
    // A port of 0 leaves the port out. Example: port 8849 with SessionOptions(id "7", config null,
    // agentName "nowait") gives port=8849,nowait,id=7.
    if (port != 0) {
      sb.append("port=").append(port);
    }
    if (ow != null) {
      ow.appendTo(sb);
    }
    return sb.toString();
  }

  public static String getAgentDirective(Platform platform) {
    return platform.toLibraryFileName("jprofilerti");
  }

  public interface OptionWriter {
    void appendTo(StringBuilder buffer);
  }

  public static class SessionOptions implements OptionWriter {

    private String id;

    private String agentName;

    private String config;

    public SessionOptions(String id, String config, String agentName) {
      this.id = id;
      this.config = config;
      this.agentName = agentName;
    }

    @Override
    public void appendTo(StringBuilder buffer) {
      // The comma is written only when earlier text such as the port is already present, so this
      // writer never starts the parameters with a separator.
      if (buffer.length() > 0) {
        buffer.append(",");
      }
      buffer.append(agentName);

      if (id != null) {
        buffer.append(",id=");
        buffer.append(id);
      }

      if (config != null) {
        buffer.append(",config=");
        buffer.append(config);
      }
    }
  }

  public static class ExtraOptions implements OptionWriter {

    private String extraArgs;

    public ExtraOptions(String extraArgs) {
      this.extraArgs = extraArgs;
    }

    @Override
    public void appendTo(StringBuilder buffer) {
      // An empty string adds nothing. Any other value is appended after a comma exactly as given.
      if (!extraArgs.isEmpty()) {
        buffer.append(',');
        buffer.append(extraArgs);
      }
    }
  }

  public enum JvmType implements Describable {
    HOTSPOT(FrontendMessages.getMessage("jvm.type.hot.spot"), true, FrontendMessages.getText("jvm.type.hot.spot.description", "Most OpenJDK JVMs and the Oracle JVMs are Hotspot JVMs")),
    OPENJ9(FrontendMessages.getMessage("jvm.type.openj9"), true, FrontendMessages.getText("jvm.type.openj9.description", "This includes 8u281+, 11.0.11+ and Java 17+")),
    OLD_OPENJ9(FrontendMessages.getMessage("jvm.type.old.openj9"), false, FrontendMessages.getText("jvm.type.old.openj9.description", "For older OpenJ9 or IBM JVMs, ZendeNo cannot apply new profiling settings at runtime.<p>The connection options on the the \"Startup mode\" step of the wizard will be limited.</p>"));

    private final String displayName;
    /**
     * This is false only for OLD_OPENJ9, and supportsRuntimeChange reports it.
     */
    private final boolean supportsRuntime;
    private final String description;

    JvmType(String displayName, boolean supportsRuntime, String description) {
      this.displayName = displayName;
      this.supportsRuntime = supportsRuntime;
      this.description = description;
    }

    public boolean supportsRuntimeChange() {
      return supportsRuntime;
    }

    public boolean isOpenJ9() {
      return this == OLD_OPENJ9 || this == OPENJ9;
    }

    @Override
    public String describe() {
      return description;
    }

    @Override
    public String toString() {
      // Returns the localized display name rather than the constant name.
      return displayName;
    }
  }

  public static class JvmConfig {
    private final JvmType jvmType;

    public JvmConfig(JvmType jvmType) {
      this.jvmType = jvmType;
    }

    public JvmType getJvmType() {
      return jvmType;
    }
  }

}
