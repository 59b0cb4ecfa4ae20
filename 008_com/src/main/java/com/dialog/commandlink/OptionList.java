package com.dialog.commandlink;

import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.selection.SelectionListener;
import com.welneria.framework.gui.selection.SelectionSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel showing a list of command link buttons with an optional title, message and footer.
 */
public class OptionList extends JPanel implements SelectionSource<Option> {

  /**
   * Content and button listeners are added once. With* calls after the first layout have no
   * effect.
   */
  private boolean laidOut;
  private List<Option> buttons;
  private String title;
  private String message;
  private String footer;
  private SelectionCallback listener;
  private Option selectedButton;
  private boolean measuring;

  /**
   * Constructs a panel for the given command link buttons.
   */
  public OptionList(List<Option> buttons) {
    this.buttons = buttons;

    // Enter fires the default options and Escape fires a null selection, while any child has
    // focus.
    KeyBindings.bindKeyCode(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireSelectedButtons();
      }
    }, KeyEvent.VK_ENTER, 0);

    KeyBindings.bindKeyCode(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireCancel();
      }
    }, KeyEvent.VK_ESCAPE, 0);
  }

  public List<Option> getButtons() {
    return buttons;
  }

  public Option getSelectedButton() {
    return selectedButton;
  }

  /**
   * Sets the command links group's title.
   *
   * @param title the title.
   */
  public OptionList withTitle(String title) {
    this.title = title;
    return this;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Sets the command links group's message.
   *
   * @param message the message.
   */
  public OptionList withMessage(String message) {
    this.message = message;
    return this;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Sets the command links group's footer.
   *
   * @param footer the footer.
   */
  public OptionList withFooter(String footer) {
    this.footer = footer;
    return this;
  }

  public String getFooter() {
    return footer;
  }

  /**
   * Sets the listener for receiving notifications of the user's choice.
   *
   * @param listener the listener.
   */
  public OptionList withListener(SelectionCallback listener) {
    this.listener = listener;
    return this;
  }

  @Override
  public void reshape(int x, int y, int w, int h) {
    // The content is built lazily on the first reshape or size query, so the listener must be set
    // before then.
    buildLayout();
    super.reshape(x, y, w, h);
  }

  @Override
  public void setSelectionListener(final SelectionListener<Option> selectionListener) {
    // Replaces any earlier listener. Like withListener, it only takes effect before the first
    // layout.
    withListener(new SelectionCallback() {
      public void onButtonSelected(Option button) {
        selectionListener.selectionMade(button);
      }
    });
  }

  private void buildLayout() {
    if (laidOut)
      return;

    if (listener != null) {
      ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          selectedButton = (Option) e.getSource();
          listener.onButtonSelected(selectedButton);
        }
      };

      for (Option button : buttons) {
        button.addActionListener(buttonListener);
      }
    }

    setLayout(new MigLayout("insets 10, wrap", "[grow]", buildLayoutConstraints()));

    if (title != null) {
      add(Option.styleAsTitle(new JLabel(title)));
    }

    if (message != null)
      add(new HtmlPane(message));

    for (Option button : buttons)
      add(button, "growx");

    if (footer != null)
      add(new HtmlPane(footer));

    setOpaque(true);
    setBackground(Color.WHITE);

    laidOut = true;
  }

  /**
   * Example: title, message, two buttons and a footer give "[][]para[]unrel[]unrel[]".
   */
  private String buildLayoutConstraints() {
    StringBuilder builder = new StringBuilder();
    if (title != null)
      builder.append("[]");

    if (message != null)
      builder.append("[]");

    // The "para" gap separates the header from the buttons, and is added only if a header exists.
    if (builder.length() > 0)
      builder.append("para");

    int size = buttons.size();
    for (int i = 0; i < size; i++) {
      builder.append("[]unrel");
    }

    if (footer != null)
      builder.append("[]");

    return builder.toString();
  }

  public Dimension getMinimumSize() {
    buildLayout();

    // getPreferableSize() calls getMinimumSize() to get the minimum width.
    // getMinimumSize() must return the actual size if we are in the middle of determining
    // the preferable size.
    if (measuring)
      return getSize();
    else
      return super.getMinimumSize();
  }

  public Dimension getPreferredSize() {
    buildLayout();

    // getPreferableSize() calls getMinimumSize() to get the minimum width.
    // getMinimumSize() must return the actual size if we are in the middle of determining
    // the preferable size.
    if (measuring)
      return getSize();

    // While the preferred size is being computed, nested size queries return the current size. The
    // flag is cleared in finally even if the computation throws.
    measuring = true;
    try {
      return super.getPreferredSize();
    } finally {
      measuring = false;
    }
  }

  public Dimension getMaximumSize() {
    buildLayout();
    return super.getMaximumSize();
  }

  private void fireSelectedButtons() {
    if (listener == null)
      return;

    // Fires once for each default option. With none, Enter does nothing; with several, the
    // listener is called several times. This path leaves selectedButton unchanged.
    for (Option button : buttons) {
      if (button.isDefault())
        listener.onButtonSelected(button);
    }
  }

  private void fireCancel() {
    if (listener == null)
      return;
    
    listener.onButtonSelected(null);
  }
}
