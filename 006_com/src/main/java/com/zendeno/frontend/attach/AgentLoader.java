/*
 * Loads a Java or native agent into a running JVM through the Attach API and returns the target's
 * agent properties. loadAgent works on an already attached VirtualMachine. main is a command-line
 * entry that attaches by the id given in its first argument and prints the properties.
 */
package com.zendeno.frontend.attach;

import com.zendeno.attach.AgentType;
import com.zendeno.frontend.FrontendApplication;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class AgentLoader {
  public static Properties loadAgent(VirtualMachine vm,
                                     AgentType type,
                                     String agentPath,
                                     String agentArguments) throws AgentInitializationException, IOException, AgentLoadException {
    File agentFile = new File(agentPath);
    // A missing file fails early with AgentLoadException, before anything is sent to the target.
    if (!agentFile.exists()) {
      throw new AgentLoadException("Agent file " + agentPath + " not found");
    } else {
      // The canonical path is sent because the target JVM, not this process, resolves the path.
      String absoluteAgentPath = agentFile.getCanonicalPath();
      switch (type) {
        case JAVA:
          vm.loadAgent(absoluteAgentPath, agentArguments);
          break;
        case NATIVE:
          vm.loadAgentPath(absoluteAgentPath, agentArguments);
          break;
        default:
          throw new RuntimeException(type.toString());
      }

      // The properties are read before detaching, since the VirtualMachine cannot be used after
      // detach.
      Properties props = vm.getAgentProperties();
      vm.detach();
      return props;
    }
  }

  public static void main(String[] args) {
    FrontendApplication.initForGui();

    // The arguments are the id, agent type name, agent path and agent arguments. Fewer than four,
    // like any other exception, prints a stack trace and exits with status 1; on success each
    // property is printed as key=value and the process exits with 0.
    try {
      VirtualMachine virtualMachine = VirtualMachine.attach(args[0]);
      Properties props = loadAgent(virtualMachine, AgentType.fromName(args[1]), args[2], args[3]);
      Iterator it = props.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        System.out.println(entry.getKey() + "=" + entry.getValue());
      }

      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }

  }
}
