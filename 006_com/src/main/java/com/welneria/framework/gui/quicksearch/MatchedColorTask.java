/*
 * Runnable queued by SearchPopup.setMatchState that colours the value label with the match colour
 * or the mismatch colour.
 */
package com.welneria.framework.gui.quicksearch;

class MatchedColorTask
  implements Runnable
{
  final boolean matched;
  final SearchPopup popup;
  
  MatchedColorTask(SearchPopup popup, boolean matched)
  {
    this.popup = popup;
    
    this.matched = matched;
  }
  
  @Override
  public void run()
  {
     popup.valueLabel.setForeground(matched ? SearchPopup.MATCH_FG : SearchPopup.MISMATCH_FG);
  }
}
