package com.zendeno.agent.probe;

/**
 * Finds the probe descriptors of a session by their id.
 */
public interface DescriptorRegistry {

  /**
   * Null when no descriptor has the id.
   */
  Descriptor getDescriptor(int id);

  String getDescriptorText(int id);
}
