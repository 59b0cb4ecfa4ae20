/*
 * Holds one DefaultTree, created when the file loads, and returns that same instance on every
 * call.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.structures.DefaultTree

private val DEFAULT_TREE = DefaultTree()

fun getDefaultTree(): DefaultTree {
  return DEFAULT_TREE
}
