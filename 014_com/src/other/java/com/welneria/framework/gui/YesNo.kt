/*
 * A yes/no choice whose string form is the capitalised word.
 */
package com.welneria.framework.gui

enum class YesNo(private val verbose: String) {

  YES("Yes"),
  NO("No");

  val isYes get() = this == YES

  override fun toString() = verbose
}
