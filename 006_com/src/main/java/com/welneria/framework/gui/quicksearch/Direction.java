/*
 * Two walking directions; adjacentRow maps NEXT to nextRow, PREVIOUS to previousRow.
 */
package com.welneria.framework.gui.quicksearch;

public enum Direction {
  NEXT, PREVIOUS
}
