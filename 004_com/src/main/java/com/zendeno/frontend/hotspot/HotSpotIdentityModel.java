/*
 * Bar model for hot spot trees whose row conversion returns the row unchanged, so bar rows match
 * tree rows.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeBarModel;

public class HotSpotIdentityModel extends ThreadTreeBarModel {

  public HotSpotIdentityModel(CallTreeView owner) {
    super(owner);
  }

  @Override
  protected int convertIndex(int row) {
    // Identity mapping
    return row;
  }
}
