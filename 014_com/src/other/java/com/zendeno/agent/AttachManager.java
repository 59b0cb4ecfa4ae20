package com.zendeno.agent;

/**
 * Handle the attach mode for the agent.
 *
 */
public class AttachManager {
  public static boolean attachMode = false;

  /**
   * Marks attach mode before loading the library so the flag is already set when the agent
   * initializes.
   */
  static void init(String libPath) {
    attachMode = true;

    if (libPath != null) {
      // Load the main agent lib
      try {
        System.load(libPath);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    Agent.vmInit(true);
  }
}
