/*
 * Prints a configured message line after expanding placeholders for the process ID, the current
 * time, the agent port and an IPv6 flag. The line goes to the trigger log when no file is given
 * and to standard error for the "<stderr>" name. Otherwise it is appended as UTF-8 to a file,
 * falling back to the trigger log if writing fails.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ProcessUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class PrintMessageAction extends TriggerAction {
  public static final String STDERR_NAME = "<stderr>";

  public static final String PID_VARIABLE = "%PID%";
  public static final String CURRENT_TIME_MILLIS_VARIABLE = "%CURRENT_TIME_MILLIS%";
  public static final String PORT_VARIABLE = "%PORT%";
  public static final String IPV6_VARIABLE = "%IPV6%";

  public static final String DEFAULT_MESSAGE = "";
  public static final String DEFAULT_FILE = "";

  private final String message;
  private final String file;

  public PrintMessageAction(XMLElement xml) {
    message = xml.getStringAttribute("message", DEFAULT_MESSAGE);
    file = xml.getStringAttribute("file", DEFAULT_FILE);
  }

  public void execute(boolean fromMethodTrigger) {
    String msg = replaceVariables(message);
    if (file == null || file.isEmpty()) {
      TriggerLog.out.println(msg);
    } else {
      if (STDERR_NAME.equals(file)) {
        System.err.println(msg);
      } else {
        Path path = Paths.get(file);

        try {
          // CREATE with APPEND makes the file on first use and adds to its end afterwards; each
          // call opens the file for a single line.
          Files.write(
              path,
              (msg + '\n').getBytes(StandardCharsets.UTF_8),
              StandardOpenOption.WRITE,
              StandardOpenOption.APPEND,
              StandardOpenOption.CREATE);
        } catch (IOException e) {
          // After the IOException is reported, the message still goes to the trigger log, so it is
          // not lost.
          ProbeHandler.handleThrowable(e);
          TriggerLog.out.println(msg);
        }
      }
    }
  }

  private static String replaceVariables(String msg) {
    if (msg.contains(PID_VARIABLE)) {
      msg = msg.replace(PID_VARIABLE, String.valueOf(ProcessUtil.getPid()));
    }
    if (msg.contains(CURRENT_TIME_MILLIS_VARIABLE)) {
      msg = msg.replace(CURRENT_TIME_MILLIS_VARIABLE, String.valueOf(System.currentTimeMillis()));
    }
    // The agent lookup happens only when at least one of the two placeholders is present.
    if (msg.contains(PORT_VARIABLE) || msg.contains(IPV6_VARIABLE)) {
      int portAndIpv6 = Agent.getPortAndIpv6();
      // A negative value encodes IPv6, with the magnitude as the port. For example, -1234 gives
      // "1234" for %PORT% and "true" for %IPV6%, while 1234 gives "1234" and "false".
      boolean ipv6 = portAndIpv6 < 0;
      if (ipv6) {
        portAndIpv6 = -portAndIpv6;
      }
      msg = msg.replace(PORT_VARIABLE, String.valueOf(portAndIpv6));
      msg = msg.replace(IPV6_VARIABLE, String.valueOf(ipv6));
    }
    return msg;
  }
}
