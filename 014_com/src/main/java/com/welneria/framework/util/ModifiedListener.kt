/*
 * Declares a single callback that is invoked after something has been modified.
 */
package com.welneria.framework.util

interface ModifiedListener {
  fun modified()
}
