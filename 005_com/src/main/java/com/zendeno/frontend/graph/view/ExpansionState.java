/*
 * Three levels of node expansion: none, partial and full.
 */
package com.zendeno.frontend.graph.view;

public enum ExpansionState {
   UNEXPANDED,
   PARTIAL,
   FULL;
}
