/*
 * Supplies the ClassData of some current object; ReferencesPanel hands one to its source and
 * bytecode actions.
 */
package com.zendeno.frontend.pathtogc;

import com.zendeno.core.model.ClassData;

public interface ObjectInfoProvider {
  ClassData getObjectInfo();
}
