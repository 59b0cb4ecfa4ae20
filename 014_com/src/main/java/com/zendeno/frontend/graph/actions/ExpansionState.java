/*
 * Three expansion levels for a graph node: none, partial and full.
 */
package com.zendeno.frontend.graph.actions;

public enum ExpansionState
{
  UNEXPANDED,
  PARTIAl,
  FULL
}
