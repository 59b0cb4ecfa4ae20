/*
 * Runnable queued by SearchPopup.setBlinkState that colours the prompt label with the blink-on
 * colour or the blink-off colour, depending on the flag it was built with.
 */
package com.welneria.framework.gui.quicksearch;

class BlinkColorTask
  implements Runnable
{
  final boolean blinkOn;
  final SearchPopup popup;
  
  BlinkColorTask(SearchPopup popup, boolean blinkOn)
  {
    this.popup = popup;
    
    this.blinkOn = blinkOn;
  }
  
  @Override
  public void run()
  {
    popup.promptLabel.setForeground(blinkOn ? SearchPopup.BLINK_ON_FG : SearchPopup.BLINK_OFF_FG);
  }
}
