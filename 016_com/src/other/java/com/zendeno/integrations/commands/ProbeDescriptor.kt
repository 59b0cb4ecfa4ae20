/*
 * Holds a probe's name, description, category and call-tree suppression flag as one serializable
 * value.
 */
package com.zendeno.integrations.commands

/**
 * Describes a probe. [toString] returns the description.
 */
@Serialize
data class ProbeDescriptor(
  @Serialize val probeName: String,
  @Serialize val description: String,
  @Serialize val category: String,
  @Serialize val suppressCallTree: Boolean
) {
  /**
   * Builds an instance with empty texts and suppressCallTree false.
   */
  private constructor() : this("", "", "", false)

  override fun toString(): String {
    return description
  }
}
