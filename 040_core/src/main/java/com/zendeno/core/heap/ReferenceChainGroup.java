package com.zendeno.core.heap;

import java.util.List;

/**
 * The reference chains of objects allocated at the same time; groups sort by that time, earliest
 * first.
 */
public class ReferenceChainGroup implements Comparable<ReferenceChainGroup> {
  private final Long time;
  private final List<ReferenceChain> chains;

  public ReferenceChainGroup(Long time, List<ReferenceChain> chains) {
    this.time = time;
    this.chains = chains;
  }

  public Long getTime() {
    return time;
  }

  public List<ReferenceChain> getChains() {
    return chains;
  }

  public int compareTo(ReferenceChainGroup other) {
    return time.compareTo(other.time);
  }
}
