/*
 * Supplies the class names, display name, retransform limit policy and extended flag used by a
 * package selection dialog.
 */
package com.zendeno.frontend.filter.tree;

import com.zendeno.frontend.panels.RetransformSupport;

import java.util.Iterator;

public interface FilterSource {

    Iterator<String> getNames();
    String getName();
    RetransformSupport.RetransformLimit getPolicy();
    boolean isExtended();
}
