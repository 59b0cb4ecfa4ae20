/*
 * Shows the details of one lock-graph edge group in a non-modal popup: a one-line HTML label on
 * top, then a stack trace list with a header row holding an event selector and a show link.
 * setEdgeGroup fills the label and the stack list and decides whether that header row is visible,
 * while refresh pulls the group from the owner's selected node. For a group of several events,
 * picking an event in the combo box refills the stack list through its action listener.
 * onLinkActivated, onTimestamp and getExtraRowConstraints are empty or neutral hooks here, for
 * subclasses to override.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.PopupDialog;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.toplevel.common.StackList;
import com.zendeno.frontend.toplevel.common.StackListHelper;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.ui.view.TimeFormat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class EdgeDetailPanel extends PopupDialog {
  private static final Dimension previewSize = new Dimension(250, 100);

  private FrontendFrame context;
  private HtmlPane linkPane;
  private JPanel headerPanel;
  private JComboBox<ProfileEvent> edgeSelector;
  private HyperlinkButton showButton;
  private StackList stackList;
  private AbstractLockGraphView owner;
  private EdgeGroup edgeGroup;

  /**
   * Uses the owning view both as owner and as focus parent, and takes the frame from the owner's
   * parent view.
   */
  public EdgeDetailPanel(AbstractLockGraphView owner) {
    this(owner, (FrontendFrame) owner.getParentView().getMainFrame(), owner);
  }

  /**
   * owner and context are stored before init() is called; createComponents builds the StackList
   * from context, so this order matters if init reaches that hook.
   */
  public EdgeDetailPanel(AbstractLockGraphView owner, FrontendFrame context, JComponent focusParent) {
    super(focusParent, false);
    this.owner = owner;
    this.context = context;
    init();
  }

  protected FrontendFrame getContext() {
    return context;
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    linkPane = new HtmlPane();
    configureComponent(linkPane);
    linkPane.addHyperlinkListener(this::onLinkActivated);

    edgeSelector = new JComboBox<>();
    // Every selection change shows the stack trace of the chosen event, looked up by combo index
    // in the current edgeGroup, so the combo's items must stay in the same order as
    // edgeGroup.getEdges().
    edgeSelector.addActionListener(e -> fillStackTrace(edgeGroup.getStackTrace(edgeSelector.getSelectedIndex())));
    edgeSelector.setRenderer(new EdgeCellRenderer());

    showButton = new HyperlinkButton(MonitorMessages.getMessage("show.link.label"), new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Passes the absolute time of the event currently shown to the onTimestamp hook, which
        // does nothing in this class.
        onTimestamp(getSelectedEdge().getTime());
      }
    });
    showButton.setBackground(getPopupBackground());

    stackList = new StackList(context);
    stackList.getComponent().setPreferredSize(previewSize);
  }

  protected ProfileEvent getSelectedEdge() {
    // For a single-edge group setEdgeGroup never fills the combo box, so the event comes straight
    // from the group's list.
    return edgeGroup.size() > 1 ? (ProfileEvent) edgeSelector.getSelectedItem() : getEdgeGroup().getEdges().getFirst();
  }

  @SuppressWarnings("UnusedParameters")
  protected void onLinkActivated(HyperlinkEvent e) {
  }

  protected void onTimestamp(long timestamp) {
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    Container contentPane = getContentPane();
    // One growing column; the first row holds the label, the second row grows with the stack
    // trace, and subclasses may append row constraints for extra rows.
    contentPane.setLayout(new MigLayout("insets 0", "[grow]", "[][grow]" + getExtraRowConstraints()));
    // split lets the label share the first cell with the header component, and growx lets it take
    // the spare width.
    contentPane.add(linkPane, "split, growx");
    contentPane.add(createHeaderComponent(), "wrap");

    JPanel stackTracePanel = new JPanel(new BorderLayout());

    // Label, then a selector that grows to fill the width, then the show link on the right.
    headerPanel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
    headerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
    headerPanel.add(new JLabel(MonitorMessages.getMessage("stack.trace.at.label")));
    headerPanel.add(edgeSelector, "growx");
    headerPanel.add(showButton);
    configureComponent(headerPanel);

    configureComponent(stackTracePanel);
    stackTracePanel.add(headerPanel, BorderLayout.NORTH);
    stackTracePanel.add(stackList.getComponent(), BorderLayout.CENTER);
    contentPane.add(stackTracePanel, "grow");
  }

  protected String getExtraRowConstraints() {
    return "";
  }

  protected EdgeGroup getEdgeGroup() {
    return edgeGroup;
  }

  protected AbstractLockGraphView getOwner() {
    return owner;
  }

  @Override
  public void refresh() {
    // With no owner there is no selection to read, so nothing changes.
    if (owner != null) {
      setEdgeGroup(owner.getSelectedNode());
    }
  }

  /**
   * Needs a non-null group and a headerPanel already built by layoutComponents.
   */
  public void setEdgeGroup(EdgeGroup edgeGroup) {
    this.edgeGroup = edgeGroup;

    // The edge selector is only shown when the group holds more than one edge
    boolean isMultiple = edgeGroup.size() > 1;
    headerPanel.setVisible(isMultiple);

    String label;
    if (isMultiple) {
      // The combo shows each event's time, so the label only needs the group summary; the stack
      // list is filled by the combo's listener once the first event is selected below, not by a
      // direct call.
      label = edgeGroup.getLabel();
      List<ProfileEvent> edges = edgeGroup.getEdges();
      DefaultComboBoxModel<ProfileEvent> comboModel = new DefaultComboBoxModel<>(edges.toArray(new ProfileEvent[0]));
      edgeSelector.setModel(comboModel);
      edgeSelector.setSelectedIndex(0);
    } else {
      // With the selector hidden, the label itself says that the list below is this edge's stack
      // trace.
      label = edgeGroup.getLabel() + " " + MonitorMessages.getMessage("in.stack.trace.label");
      fillStackTrace(edgeGroup.getStackTrace(0));
    }

    linkPane.setText(wrapHtml(label));
  }

  private String wrapHtml(String label) {
    // Disable line breaks in this label
    return "<nobr>" + label + "</nobr>";
  }

  private void fillStackTrace(List<ObjectLocation> stackTrace) {
    // A fresh model is built on each call, so nothing from the previous edge stays in the list.
    DefaultListModel<ObjectLocation> listModel = new DefaultListModel<>();
    StackListHelper.fillModel(context.getDisplaySettings(), listModel, stackTrace);
    stackList.setModel(listModel);
  }

  /**
   * Shows each event by its time relative to the session start: an event at start plus 2500 is
   * formatted from the value 2500, with TimeFormat.Unit.MICROSECONDS.
   */
  private class EdgeCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      long timestamp = ((ProfileEvent) value).getTime();
      String label = TimeFormat.format(timestamp - context.getSession().getStartTime(), true, TimeFormat.Unit.MICROSECONDS);
      return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
    }
  }
}
