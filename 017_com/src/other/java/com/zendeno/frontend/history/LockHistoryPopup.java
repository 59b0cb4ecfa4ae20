/*
 * Floating popup for a MonitorEventGroup, showing an HTML description line, a pin toggle and the
 * stack trace of one event. When the group has several events, a combo lists them by relative
 * start time, and choosing one reloads the stack list. The Show button passes the chosen event's
 * start time to onShow. Hyperlink handling, onShow, colours and extra layout rows are hooks for
 * subclasses. The size at hiding is remembered, so a reopened popup does not shrink.
 */
package com.zendeno.frontend.history;

import com.welneria.framework.gui.ActionButton;
import com.common.gui.swing.ButtonUtils;
import com.common.gui.swing.HtmlPane;
import com.jidesoft.popup.JidePopup;
import com.zendeno.core.monitors.MonitorEvent;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.util.text.TimeFormatter;
import com.zendeno.frontend.panels.StackTraceFormatter;
import com.zendeno.frontend.panels.StackTraceList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

/**
 * Popup showing monitor events of a graph together with their stack traces.
 */
public class LockHistoryPopup extends JidePopup {
  public static final Icon LOCK_ICON = FrontendApplication.getIcon("lock_10.png");
  private static final Dimension DEFAULT_SIZE = new Dimension(200, 100);

  private MonitorGraphView graph;
  private JToggleButton pinButton;
  private HtmlPane hyperlinkPane;
  private JPanel stackPanel;
  private JComboBox stackCombo;
  private ActionButton showButton;
  private StackTraceList stackList;
  /**
   * Size recorded at the last hide; packPopup never goes below it.
   */
  private Dimension lastSize = new Dimension(200, 200);
  private JScrollPane scrollPane;
  /**
   * Group on display; it is null until showEvent runs, so the combo listener and getSelectedEvent
   * rely on showEvent having run first.
   */
  private MonitorGraphView.MonitorEventGroup currentEvent;
  private static final Dimension BUTTON_SIZE = new Dimension(16, 16);

  public LockHistoryPopup(MonitorGraphView graph) {
    this.graph = graph;
    initComponents();
    layoutComponents();
  }

  /**
   * Must run before layoutComponents, which adds the components created here.
   */
  protected void initComponents() {
    pinButton = new JToggleButton(LOCK_ICON, false);
    pinButton.setPreferredSize(BUTTON_SIZE);
    ButtonUtils.makeToolButton(pinButton);
    hyperlinkPane = new HtmlPane();
    applyColors(hyperlinkPane);
    hyperlinkPane.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        onHyperlink(e);
      }
    });

    stackCombo = new JComboBox();
    stackCombo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The combo model is built from group.getEvents() in order, so the selected index also
        // picks the matching stack.
        updateStackList(currentEvent.getStack(stackCombo.getSelectedIndex()));
      }
    });
    stackCombo.setRenderer(new EventCellRenderer());
    showButton = new ActionButton("Show", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onShow(getSelectedEvent().getStartTime());
      }
    });
    showButton.setBackground(getBackgroundColor());
    stackList = new StackTraceList((ProfilingSession) graph.getDataModel().getSession());
    scrollPane = new JScrollPane(stackList);
    scrollPane.setPreferredSize(DEFAULT_SIZE);

  }

  /**
   * With several events, the combo's selection is used; otherwise the group's only event.
   */
  protected MonitorEvent getSelectedEvent() {
    return currentEvent.getCount() > 1 ?
        (MonitorEvent) stackCombo.getSelectedItem() :
        getCurrentEvent().getEvents().get(0);
  }

  private void applyColors(JComponent c) {
    c.setForeground(getForegroundColor());
    c.setBackground(getBackgroundColor());
  }

  protected void onHyperlink(HyperlinkEvent event) {
  }

  protected void onShow(long time) {
  }

  protected void layoutComponents() {
    setMovable(true);
    setResizable(true);

    final Container c = getContentPane();

    // One growing column with a description row and a growing stack row; subclasses can append row
    // constraints.
    c.setLayout(new MigLayout("insets 0", "[grow]", "[][grow]" + getExtraConstraints()));
    c.setBackground(getBackgroundColor());
    c.setForeground(getForegroundColor());

    // split keeps the pin button on the same row as the description.
    c.add(hyperlinkPane, "split, growx");
    c.add(pinButton, "wrap");
    JPanel p = new JPanel(new BorderLayout());
    stackPanel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
    stackPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
    stackPanel.add(new JLabel("Stack trace at: "));
    stackPanel.add(stackCombo, "growx");
    stackPanel.add(showButton);
    applyColors(stackPanel);
    applyColors(p);
    p.add(stackPanel, BorderLayout.NORTH);
    p.add(scrollPane, BorderLayout.CENTER);
    c.add(p, "grow");

    setPreferredSize(lastSize);
  }

  protected Color getForegroundColor() {
    return UIManager.getColor("ToolTip.foreground");
  }

  protected Color getBackgroundColor() {
    return UIManager.getColor("ToolTip.background");
  }

  protected String getExtraConstraints() {
    return "";
  }

  protected MonitorGraphView.MonitorEventGroup getCurrentEvent() {
    return currentEvent;
  }

  protected MonitorGraphView getGraph() {
    return graph;
  }

  public boolean isPinned() {
    return pinButton.isSelected();
  }

  @Override
  protected void internalShowPopup(int x, int y, Component owner) {
    // Content is refreshed from the graph's hovered group before each show.
    refreshContent();
    super.internalShowPopup(x, y, owner);
  }

  @Override
  public void packPopup() {
    // never shrink below the size the popup had when it was last hidden
    setPreferredSize(null);
    // With the preferred size cleared, this is the layout's natural size, and each dimension is
    // then raised to lastSize.
    Dimension dim = getPreferredSize();
    dim.width = Math.max(dim.width, lastSize.width);
    dim.height = Math.max(dim.height, lastSize.height);
    setPreferredSize(dim);

    super.packPopup();
  }

  @Override
  public void hidePopupImmediately(boolean unloadBeforeHide) {
    // Records the current size for the next packPopup and unpins the popup on every hide.
    lastSize = getSize();
    pinButton.setSelected(false);
    super.hidePopupImmediately(unloadBeforeHide);
  }

  public void refreshContent() {
    // The hovered group is dereferenced by showEvent, so it must not be null here.
    MonitorGraphView.MonitorEventGroup mouseEvent = graph.getHoveredGroup();
    showEvent(mouseEvent);
  }

  public void showEvent(MonitorGraphView.MonitorEventGroup group) {
    currentEvent = group;

    // The stack selector row is shown only when the group has more than one event.
    boolean multiple = group.getCount() > 1;

    stackPanel.setVisible(multiple);
    String text;

    if (multiple) {
      text = "<html><nobr>" + group.getDescription() + "</nobr>";
      DefaultComboBoxModel model = new DefaultComboBoxModel(group.getEvents().toArray());
      stackCombo.setModel(model);
      // For several events, the first stack is loaded through the combo's action listener rather
      // than directly.
      stackCombo.setSelectedIndex(0);
    } else {
      text = "<html><nobr>" + group.getDescription() + " in:</nobr>";
      updateStackList(group.getStack(0));
    }

    hyperlinkPane.setText(text);
  }

  /**
   * Builds a fresh list model from the raw frames, resolving names through the session's name
   * resolver.
   */
  private void updateStackList(long[] stack) {
    DefaultListModel model = new DefaultListModel();
    StackTraceFormatter.fillModel(((ProfilingSession) graph.getDataModel().getSession()).getNameResolver(), model, stack);
    stackList.setModel(model);
  }

  /**
   * Shows each event by its start time relative to the recording start, in microseconds, instead
   * of its default text.
   */
  private class EventCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      return super.getListCellRendererComponent(list, TimeFormatter.format(
          ((MonitorEvent) value).getStartTime() - ((ProfilingSession) graph.getDataModel().recordButton().getSession())
              .getRecordingInfo().getStartTime(), true,
          TimeFormatter.Unit.MICROSECONDS), index, isSelected, cellHasFocus);
    }
  }
}
