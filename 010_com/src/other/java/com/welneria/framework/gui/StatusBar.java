/*
 * Builds a status bar panel with a full-width top rule, a growing message label, and a status
 * label. The status label sits after a vertical separator and shows a StatusType with its icon and
 * an optional percentage. Subclasses must call init(), which creates the labels, lays them out and
 * runs afterLayout in that order, because the layout adds the labels created first. showStatus,
 * updatePercent and clicks on the status label share lock and the progress and actionDone fields.
 * Balloon work and timed bubbles run on the event queue.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.balloon.BalloonSupport;
import com.welneria.framework.gui.balloon.BalloonTip;
import com.welneria.framework.status.StatusActions;
import com.welneria.framework.status.StatusType;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public abstract class StatusBar extends JPanel {
  public static final String statusBarName = "statusBar";
  public static final String messageName = "message";
  protected static final int barHeight = GuiUtils.scaleInt(25);
  protected static final Border border = GuiUtils.createEmptyBorder(2, 3, 2, 3);

  /**
   * Vertical offset for bubbles anchored to the bar or to its message component: the bar height
   * plus 3 scaled pixels.
   */
  private static final int labelGap = barHeight + GuiUtils.scaleInt(3);

  private MessageLabel messageLabel;
  MessageLabel statusLabel;

  private BalloonTip tip;

  public static String getDaysRemainingMessage(int days) {
    return Messages.getString("unlicensed.copy.0.days.remaining.label", days);
  }

  protected StatusBar() {

  }

  protected void init() {
    createLabels();
    layoutComponents();
    afterLayout();
  }

  protected JComponent getContentComponent() {
    return this;
  }

  protected abstract BaseFrame getContext();

  public void clearMessage() {
    showMessage(null);
  }

  private final Object lock = new Object();

  private StatusType progress;

  private boolean actionDone;

  public void showStatus(final StatusType status, boolean deferred) {
    synchronized (lock) {
      this.progress = status;
      this.actionDone = false;

      statusLabel.setIcon(status.getIcon());

      String title = status.toString();
      // Sizes the label for the longest text it will show. A status titled Saving that reports
      // percent is measured as "Saving (100%)" and fixed at that width, then reset to the plain
      // title, so later updatePercent calls do not change the label's size.
      statusLabel.setPreferredSize(null);
      statusLabel.setText(title + (status.showsPercent() ? " (100%)" : ""));
      statusLabel.setPreferredSize(statusLabel.getPreferredSize());
      statusLabel.setMinimumSize(statusLabel.getPreferredSize());
      statusLabel.setText(title);

      // A blank title hides the label; hidemode 3 in the layout then frees its space.
      statusLabel.setVisible(!statusLabel.getText().trim().isEmpty());

      EventQueue.invokeLater(() -> {
        BalloonSupport.setBalloon(statusLabel, status.getBalloonText());

        // An actionable status shows its balloon at once if the window is active; otherwise the
        // balloon waits until the window is activated.
        if (status.isActionable() && !deferred) {
          Window w = SwingUtilities.getWindowAncestor(StatusBar.this);
          if (w.isActive()) BalloonSupport.showBalloon(statusLabel);
          else
            w.addWindowListener(new WindowAdapter() {
              @Override
              public void windowActivated(WindowEvent e) {
                WindowAdapter listener = this;

                new SwingWorker<Object, Object>() {
                  @Override
                  protected Object doInBackground() throws Exception {
                    // Waits one second off the event thread; done() then runs back on it.
                    Thread.sleep(1000);
                    return null;
                  }

                  @Override
                  protected void done() {
                    // Shows the balloon only when no dialog is on top of the frame; otherwise the
                    // listener stays registered, so a later activation tries again.
                    if (SizeAdjustableWindow.getTopDialog(getContext()) == null) {
                      BalloonSupport.showBalloon(statusLabel);
                      w.removeWindowListener(listener);
                    }
                  }
                }.execute();
              }
            });
        }
      });
    }
  }

  /**
   * Requires showStatus to have run first, since it reads progress.
   */
  public void updatePercent(int percent) {
    synchronized (lock) {
      statusLabel.setText(progress.toString() + " (" + percent + "%)");
    }
  }

  public void showMessage(String message) {
    showMessageAction(message, (Action) null);
  }

  public void showMessageAction(String message, final Action action) {
    // A single space instead of null keeps a line of text in the label, so its height does not
    // collapse.
    messageLabel.setText(message != null ? message : " ");
    messageLabel.setAction(action);
    messageLabel.setIcon(action == null ? null : (Icon) action.getValue(Action.SMALL_ICON));

    messageLabel.revalidate();
  }

  protected void createLabels() {
    messageLabel = newMessageLabel().enableShrink();
    messageLabel.setName(messageName);
    // The height is fixed from the one-space text set by the constructor.
    messageLabel.setFixedHeight(messageLabel.getPreferredSize().height);
    messageLabel.setIconTextGap(8);
    // Made wide enough for the longest StatusType name, padded, plus getExtraInset().
    statusLabel = newMessageLabelFrom(getEnumNames(StatusType.class), true, getExtraInset());
    statusLabel.setVisible(false);
    statusLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        synchronized (lock) {
          BalloonSupport.hideBalloon(statusLabel);

          // Once an action succeeds, actionDone ignores further clicks until the next showStatus
          // resets it.
          if (actionDone || !progress.isActionable()) return;

          if (StatusActions.perform(progress)) {
            BalloonSupport.disableBalloon(statusLabel);
            actionDone = true;
          }
        }
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        if (progress.isActionable()) statusLabel.setIcon(IconUtil.createRolloverIcon(progress.getIcon(), StatusBar.this));
      }

      @Override
      public void mouseExited(MouseEvent e) {
        if (progress.isActionable()) statusLabel.setIcon(progress.getIcon());
      }
    });
  }

  protected int getExtraInset() {
    return 0;
  }

  protected void layoutComponents() {
    // hidemode 3 makes invisible components take no space.
    setLayout(new MigLayout("insets 2 8 2 8, hidemode 3"));
    add(new JSeparator(JSeparator.HORIZONTAL), "spanx, growx, wrap 0, h 1");
    add(wrapMessage(messageLabel), "growx, pushx");
    addWithSeparator(statusLabel);
    onInit();
    setName(statusBarName);
    setOpaque(false);
  }

  protected JComponent wrapMessage(MessageLabel label) {
    return label;
  }

  protected void afterLayout() {
  }

  protected void onInit() {
  }

  protected void addWithSeparator(final JComponent component) {
    add(GuiUtils.bindVisibility(new JSeparator(JSeparator.VERTICAL), component), "growy, gaptop 0");
    add(component);
  }

  public void showIconMessage(String message, Icon icon) {
    showTimedIcon(message, icon, 2000);
  }

  public void showIconMessageAt(String message, Icon icon, JComponent source) {
    showTimedIconAt(message, icon, 2000, source);
  }

  public void showTimedIcon(final String message, final Icon icon, final int time) {
    EventQueue.invokeLater(() -> showBubble(message, icon, time, getContentComponent()));
  }

  public void showTimedIconAt(final String message, final Icon icon, final int time, final JComponent source) {
    EventQueue.invokeLater(() -> showBubble(message, icon, time, source));
  }

  private void showBubble(String message, Icon icon, int time, JComponent source) {
    int xOffset = 0;
    int yOffset = 0;
    int align = -1;

    // Anchoring depends on the source. The bar itself, child 1 (the wrapped message label, added
    // after the top separator at index 0) and the last child each get their own y and offsets. Any
    // other source keeps y = .5 and no offsets.
    double y = .5;
    if (source == this) {
      y = 0;
      xOffset = barHeight;
      yOffset = labelGap;
      align = 0;
    } else {
      int index = getComponentZOrder(source);
      if (index == 1) {
        y = 0;
        xOffset = barHeight;
        yOffset = labelGap;
      } else if (index == getComponentCount() - 1) {
        y = 1.0;
        xOffset = -barHeight;
      }
    }

    // Only one bubble shows at a time; the previous one is hidden before the new one appears.
    if (tip != null) tip.hide();

    tip = new LabelContent(message, icon, y, xOffset);
    tip.showAt(source, yOffset, align);
    tip.hideAfter(time);
  }

  public static class LabelContent extends BalloonTip {
    private static Component createIconLabel(String message, Icon icon) {
      JLabel label = new JLabel(GuiUtils.toHtml(message), icon, SwingConstants.LEADING);
      label.setIconTextGap(8);
      // HTML line-break markers align the text with the top of the icon; message must not be null.
      if (message.contains("<div>") || message.contains("<br>") || message.contains("<p>"))
        label.setVerticalTextPosition(SwingConstants.TOP);
      return label;
    }

    public LabelContent(String message, Icon icon, double y, int xOffset) {
      super(createIconLabel(message, icon), y, xOffset);
    }
  }

  protected MessageLabel newMessageLabel() {
    return newMessageLabelFrom(Collections.emptyList(), false, 0);
  }

  protected MessageLabel newMessageLabelFor(String value, boolean padded) {
    return newMessageLabelFrom(Collections.singleton(value), padded, 0);
  }

  protected MessageLabel newMessageLabelFrom(Collection<String> items, boolean padded, int extraWidth) {
    return new MessageLabel(items, padded, extraWidth);
  }

  public static class MessageLabel extends ActionLabel {
    private final Collection<String> items;
    private final boolean padded;
    private final int extraWidth;
    private boolean shrinkable;

    public MessageLabel(Collection<String> items, boolean padded, int extraWidth) {
      super(" ");
      this.items = items;
      this.padded = padded;
      this.extraWidth = extraWidth;
      setBorder(border);
      setOpaque(false);
      setIcon(null);
      // fitToWidest is registered as an update hook with ComponentConfigurer, which decides when
      // it runs.
      ComponentConfigurer.addUpdateHook(this, MessageLabel::fitToWidest);
    }

    public MessageLabel enableShrink() {
      shrinkable = true;
      return this;
    }

    /**
     * Measures each item as the label's text with no icon and no fixed size. It then fixes the
     * minimum and preferred width at the widest plus extraWidth, plus 24 scaled pixels if padded;
     * for example, widest 80, extraWidth 0 and padded at scale 1 give 104. With no items, widest
     * is -1 and the size is left alone. Text and icon are restored afterward.
     */
    private void fitToWidest() {
      String original = getText();
      Icon icon = getIcon();

      setIcon(null);
      setPreferredSize(null);

      int widest = items.stream().mapToInt(item -> {
        setText(item);
        return getPreferredSize().width;
      }).max().orElse(-1);

      if (widest > 0) {
        Dimension size = getPreferredSize();
        size.width = widest + extraWidth;
        if (padded) size.width += GuiUtils.scaleInt(24);
        setMinimumSize(size);
        setPreferredSize(size);
        setIconTextGap(8);
      }

      setText(original);
      setIcon(icon);

      invalidate();
      revalidate();

    }

    @Override
    public Dimension getMinimumSize() {
      Dimension size = super.getMinimumSize();
      // For a shrinkable label the minimum width never exceeds 50 pixels, so layouts can squeeze
      // it below its text width.
      if (shrinkable) size.width = Math.min(50, size.width);
      return size;
    }
  }

  /**
   * Names come from each constant's toString, in declaration order.
   */
  protected List<String> getEnumNames(Class<? extends Enum> enumType) {
    return Arrays.stream(enumType.getEnumConstants()).map(Object::toString).collect(Collectors.toList());
  }

}
