/*
 * Combines two data sources behind the ExpansionInfo interface. The class index, the package and
 * array roots, and the identity and address maps come from the call tree reader, while the active,
 * primary and secondary maps come from the object table. Each accessor forwards directly and
 * nothing is cached, so results follow whatever the wrapped objects return at call time. Both
 * sources are also exposed through getters, which is how DiffContext reaches the object table to
 * resolve method entries.
 */
package com.zendeno.frontend.view.diff;

import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.core.comm.response.ObjectTable;
import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.util.Map;

public class DelegatingStats implements ExpansionInfo {
  private CallTreeReader primary;
  private ObjectTable secondary;

  public DelegatingStats(CallTreeReader primary, ObjectTable secondary) {
    this.primary = primary;
    this.secondary = secondary;
  }

  public CallTreeReader getPrimary() {
    return primary;
  }

  public ObjectTable getSecondary() {
    return secondary;
  }

  @Override
  public ClassLookup getIndex() {
    return primary.getIndex();
  }

  @Override
  public PackageNode getRoot() {
    return primary.getRoot();
  }

  @Override
  public PackageNode getArrayRoot() {
    return primary.getArrayRoot();
  }

  @Override
  public Map getByIdentity() {
    return primary.getByIdentity();
  }

  @Override
  public Map getByAddress() {
    return primary.getByAddress();
  }

  @Override
  public Map getActiveMap() {
    return secondary.getActiveMap();
  }

  @Override
  public Map getPrimaryMap() {
    return secondary.getPrimaryMap();
  }

  @Override
  public Map getSecondaryMap() {
    return secondary.getSecondaryMap();
  }
}
