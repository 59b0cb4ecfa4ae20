/*
 * Value object implementing StateInfo that holds a label, a color and an integer code fixed at
 * construction, with no setters. IDLE is a shared instance with code 0.
 */
package com.zendeno.frontend.probeviews;

import com.zendeno.core.model.ColorPalette;
import com.zendeno.core.model.StateInfo;

import java.awt.Color;

public class ThreadState implements StateInfo {

  /* ----------------------------------------------------------------------- */

  public static final ThreadState IDLE = new ThreadState("Idle", ColorPalette.ORANGE_BLUE, 0);

  /* ----------------------------------------------------------------------- */

  private String label;
  private int code;
  private Color color;

  /* ----------------------------------------------------------------------- */

  public ThreadState(String label, Color color, int code) {
    // The parameter order is label, color, code, while the fields are declared label, code, color;
    // IDLE passes its color second.
    this.label = label;
    this.code = code;
    this.color = color;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public String getLabel() {
    return label;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public int getCode() {
    return code;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Color getColor() {
    return color;
  }

  /* ----------------------------------------------------------------------- */
}
