/*
 * Drives type-to-search on a Swing component. Key handlers feed typed characters into a buffer,
 * each change runs the host's search, and a popup on the root pane's layered pane shows the text
 * and whether it matched. Most handlers return early while no search is active, so beginSearch or
 * startSearch must run first. stopSearch tells the host to end, then detaches the focus listener
 * and the popup. A 300 ms Swing timer toggles the popup's blink colour while blinking is on.
 * During blinking, runSearch does not record match results, and stopBlink later supplies the
 * outcome.
 */
package com.welneria.framework.gui.quicksearch;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class QuickSearchController
  implements ActionListener
{
  private QuickSearchKeyListener keyHandler;
  private FocusLostHandler focusHandler;
  private SearchPopup popup;
  private SearchHost host;
  private boolean active = false;
  private JRootPane rootPane;
  private JComponent component;
  private StringBuffer buffer;
  private boolean matched;
  private boolean blinking = false;
  private javax.swing.Timer blinkTimer;
  private boolean cursorVisible;

  public QuickSearchController(SearchHost host)
  {
    this.host = host;
    this.keyHandler = new QuickSearchKeyListener(this);
    this.focusHandler = new FocusLostHandler(this);
    this.buffer = new StringBuffer();
    // The timer fires every 300 ms with this controller as its listener, but its ticks are acted
    // on only while blinking is true.
    this.blinkTimer = new javax.swing.Timer(300, this);
  }

  @Override
  public synchronized void actionPerformed(ActionEvent e)
  {
    if ((e.getSource() == this.blinkTimer) && (this.blinking))
    {
      // Each tick flips the cursor phase, so the prompt changes colour every 300 ms.
      this.cursorVisible = (!this.cursorVisible);
      this.popup.setBlinkState(this.cursorVisible);
    }
  }

  public QuickSearchKeyListener getKeyHandler()
  {
    return this.keyHandler;
  }

  public String getSearchText()
  {
    return this.buffer.toString();
  }

  public boolean isActive()
  {
    return this.active;
  }

  public synchronized void startBlink()
  {
    // Blinking is refused while no search is active, so the timer cannot touch a popup that has
    // not been created yet.
    if (!this.active) {
      return;
    }
    this.blinking = true;
    this.blinkTimer.start();
  }

  public synchronized void stopBlink(boolean mm)
  {
    if (!this.active) {
      return;
    }
    // The result passed in here replaces whatever runSearch skipped recording while blinking.
    this.matched = mm;
    this.popup.setMatchState(this.matched);
    this.blinking = false;
    this.blinkTimer.stop();
    this.popup.setBlinkState(false);
  }

  public void handleKeyTyped(KeyEvent ke)
  {
    char ch = ke.getKeyChar();
    boolean ws = Character.isWhitespace(ch);
    // A whitespace key never starts a search. Any other key starts one, and startSearch consumes
    // it.
    if (!this.active)
    {
      if (ws) {
        return;
      }
      startSearch(ke);
    }
    else
    {
      ke.consume();
    }
    // Leading whitespace is dropped while the buffer is empty. Whitespace typed after that is
    // appended as part of the pattern.
    if ((ws) && (this.buffer.length() == 0)) {
      return;
    }
    this.buffer.append(ch);
    runSearch(QuickSearchMode.QUICKSEARCH_NORMAL);
  }

  public void handleBackspace(KeyEvent ke)
  {
    // Backspace on an empty buffer is not consumed, so the component still receives it.
    if ((!this.active) || (this.buffer.length() == 0))
    {
      return;
    }
    ke.consume();
    this.buffer.setLength(this.buffer.length() - 1);
    runSearch(QuickSearchMode.QUICKSEARCH_NORMAL);
  }

  public void handleNext(KeyEvent ke)
  {
    if (!this.active)
    {
      return;
    }
    ke.consume();
    // The key is consumed either way, but stepping happens only from a successful match. After a
    // miss, nothing moves.
    if (this.matched) {
      runSearch(QuickSearchMode.QUICKSEARCH_NEXT);
    }
  }

  public void handlePrevious(KeyEvent ke)
  {
    if (!this.active)
    {
      return;
    }
    ke.consume();
    if (this.matched) {
      runSearch(QuickSearchMode.QUICKSEARCH_PREVIOUS);
    }
  }

  public void clearMatched()
  {
    this.matched = false;
    this.popup.setMatchState(false);
  }

  public void refreshSearch()
  {
    if (!this.active) {
      return;
    }
    runSearch(QuickSearchMode.QUICKSEARCH_NORMAL);
  }

  public synchronized void startSearch(KeyEvent ke)
  {
    if (this.active) {
      return;
    }
    ke.consume();
    // The key event's source must be a JComponent, or this cast fails.
    beginSearch((JComponent)ke.getSource());
  }

  public synchronized void beginSearch(JComponent cmp)
  {
    this.active = true;
    // Focus is requested so that the component receives the key events that follow.
    if (!cmp.hasFocus())
    {
      cmp.requestFocus();
    }
    // The popup is built once and then reused. On later searches its size, text, colours, cursor
    // phase and the buffer are reset instead.
    if (this.popup == null)
    {
      this.popup = new SearchPopup();
    }
    else
    {
      this.popup.syncSize();
      this.popup.setSearchText("");
      this.popup.setMatchState(false);
      this.matched = false;
      this.popup.setBlinkState(false);
      this.cursorVisible = false;
      this.buffer.setLength(0);
    }
    this.component = cmp;
    this.rootPane = ((JRootPane)SwingUtilities.getAncestorOfClass(JRootPane.class, this.component));
    // Position of the component relative to the root pane; scrolled offsets inside a viewport are ignored
    Point point = new Point();
    Component cur = this.component;
    while (cur != this.rootPane)
    {
      if ((cur instanceof JViewport))
      {
        point.y = 0;
        point.x = 0;
      }
      point.x += cur.getX();
      point.y += cur.getY();
      cur = cur.getParent();
    }
    // This lifts the popup by its own height plus 2 px so it sits just above the anchor. Example:
    // a component at (0,-200) inside a viewport at (5,30) gives (5,30) after the reset. With a 20
    // px tall popup, y then becomes 30 - 22 = 8.
    point.y -= this.popup.getHeight() + 2;
    // POPUP_LAYER keeps the popup above the component's ordinary content.
    this.rootPane.getLayeredPane().add(this.popup, JLayeredPane.POPUP_LAYER);
    this.popup.setLocation(point);
    // The listener added here is removed in stopSearch, so each start/stop pair leaves no listener
    // behind.
    this.component.addFocusListener(this.focusHandler);
    this.host.onSearchStart();
  }

  public void handleEscape(KeyEvent ke)
  {
    if (!this.active)
    {
      return;
    }
    ke.consume();
    stopSearch();
  }

  public void stopSearch()
  {
    if (!this.active) {
      return;
    }
    this.active = false;
    // Clearing blinking turns any later timer ticks into no-ops.
    this.blinking = false;
    this.host.onSearchEnd();
    this.component.removeFocusListener(this.focusHandler);
    // The bounds are read before removal so the area the popup covered can be repainted.
    Rectangle bb = this.popup.getBounds();
    JLayeredPane layeredPane = this.rootPane.getLayeredPane();
    layeredPane.remove(this.popup);
    layeredPane.repaint(bb);
  }

  private synchronized void runSearch(QuickSearchMode mode)
  {
    String s = this.buffer.toString();
    this.popup.setSearchText(s);
    boolean mm = this.host.search(s, mode);
    // While blinking, the host's result is not recorded, and stopBlink supplies the match state
    // instead.
    if (!this.blinking)
    {
      this.matched = mm;
      this.popup.setMatchState(this.matched);
    }
  }
}
