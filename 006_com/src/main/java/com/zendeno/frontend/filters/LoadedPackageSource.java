/*
 * Offers the classes already loaded in a live session as a name source for filter selection; each
 * getNames call starts a fresh iterator over the same collection, which is stored as given.
 */
package com.zendeno.frontend.filters;

import com.zendeno.frontend.filter.FilterSource;

import java.util.Collection;
import java.util.Iterator;

class LoadedPackageSource implements FilterSource {

  Collection packages;

  public LoadedPackageSource(Collection packages) {
    this.packages = packages;
  }

  @Override
  public Iterator getNames() {
    return new LoadedPackageIterator(this);
  }

  @Override
  public String getLabel() {
    return "Packages of loaded classes that can be instrumented";
  }

  @Override
  public long getMaxClasses() {
    return 0;
  }

  @Override
  public boolean isExcludeEnabled() {
    return false;
  }
}
