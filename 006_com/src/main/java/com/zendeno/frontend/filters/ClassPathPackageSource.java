/*
 * Offers the classes of a configured class path as a name source for filter selection, with a
 * fixed chooser label, exclusion reported as not enabled, and a fresh iterator per getNames call
 * so each listing starts at the first class.
 */
package com.zendeno.frontend.filters;

import com.welneria.framework.classbrowser.CompositeClassSource;
import com.zendeno.frontend.filter.FilterSource;

import java.util.Iterator;

class ClassPathPackageSource implements FilterSource {

  CompositeClassSource classPath;

  final DefineFiltersPanel panel;

  public ClassPathPackageSource(DefineFiltersPanel panel, CompositeClassSource s) {
    this.panel = panel;
    this.classPath = s;
  }

  @Override
  public Iterator getNames() {
    return new ClassPathPackageIterator(this);
  }

  @Override
  public String getLabel() {
    return "Packages of class files in the configured class path";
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
