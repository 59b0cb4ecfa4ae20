/*
 * Node tree response that reports itself cacheable, so the base read also reads descriptors.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.client.ClientBase;

public class DescriptorNodeTreeResponse extends NodeTreeResponse {
  public DescriptorNodeTreeResponse(ClientBase clientBase) {
    super(clientBase);
  }

  @Override
  public boolean isCacheable() {
    return true;
  }
}
