/*
 * Supplies the panels' title, limits, the flag used as the model's showJava argument, and class
 * names.
 */
package com.zendeno.frontend.b.f.a.tree;

import com.zendeno.frontend.tags.InstrumentationLimits;

import java.util.Iterator;

public interface PackageSource {

    String getTitle();

    InstrumentationLimits.FilterLimits getLimit();

    boolean isMultiple();

    Iterator<String> getNames();

}
