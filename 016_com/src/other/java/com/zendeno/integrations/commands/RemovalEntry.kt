/*
 * Pairs a method descriptor with a subtree flag and an optional scope, all serialized.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor

@Serialize
data class RemovalEntry (
  @Serialize val methodDescriptor: MethodDescriptor,
  @Serialize val isSubtree: Boolean,
  @Suppress("unused")
  @Serialize(version = 4) val removalScope : String? = null
) {
  /**
   * Defaults to MethodDescriptor.UNKNOWN, no subtree and no scope.
   */
  private constructor() : this(MethodDescriptor.UNKNOWN, false, null)
}
