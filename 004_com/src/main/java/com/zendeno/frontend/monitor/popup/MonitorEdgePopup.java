/*
 * A popup that describes one monitor edge. A hyperlink label pane sits at the top and a call-tree
 * list of stack frames sits below it. If the edge holds several entries, a combo box chooses whose
 * stack is listed and a show link passes that entry's start time to showEntry. Components are
 * created in initComponents and placed in layoutComponents, and subclasses extend both and add
 * rows through getExtraRowConstraints. setEdges, called directly or through refresh, fills
 * everything from a MonitorEdge. onHyperlinkActivated and showEntry are empty hooks for
 * subclasses.
 */
package com.zendeno.frontend.monitor.popup;

import com.welneria.framework.gui.AbstractPopup;
import com.welneria.framework.gui.CellRenderer;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.HyperlinkPane;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.events.MonitorEntry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DurationFormat;
import com.zendeno.frontend.views.toolbar.CallTreeList;
import com.zendeno.frontend.views.toolbar.CallTreeModelBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class MonitorEdgePopup extends AbstractPopup {
  private static final Dimension PREFERRED_SIZE = new Dimension(250, 100);

  private MainWindow context;
  private MonitorView view;
  private HyperlinkPane hyperlinkPane;
  private JPanel stackPanel;
  private JComboBox<MonitorEntry> edgeSelector;
  private HyperlinkButton showButton;
  private CallTreeList recordList;
  private MonitorEdge edge;

  public MonitorEdgePopup(MonitorView view) {
    this(view, (MainWindow)view.getOwner().getMainWindow(), view);
  }

  public MonitorEdgePopup(MonitorView view, MainWindow context, JComponent ownerComponent) {
    super(ownerComponent, false);
    this.view = view;
    this.context = context;
    // Fields are set before initialize, so any component setup it triggers can read context and
    // view. The record list is built from context.
    initialize();
  }

  protected MainWindow getContext() {
    return context;
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    hyperlinkPane = new HyperlinkPane();
    addSection(hyperlinkPane);
    // Every hyperlink event goes to the overridable hook, which does nothing in this class.
    hyperlinkPane.addHyperlinkListener(this::onHyperlinkActivated);

    edgeSelector = new JComboBox<>();
    // Choosing an entry reloads the stack list for that index. The setSelectedIndex(0) call in
    // setEdges fires this listener, which loads the first entry's stack.
    edgeSelector.addActionListener(e -> setRecords(edge.getEntryRecords(edgeSelector.getSelectedIndex())));
    edgeSelector.setRenderer(new EdgeCellRenderer());

    showButton = new HyperlinkButton(FrontendMessages.getMessage("show.link.label"), new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        showEntry(getSelectedEntry().getStartTime());
      }
    });
    showButton.setBackground(getPopupBackground());

    recordList = new CallTreeList(context);
    recordList.getComponent().setPreferredSize(PREFERRED_SIZE);
  }

  protected MonitorEntry getSelectedEntry() {
    // A single-entry edge leaves the combo box unpopulated, so its only entry is read from the
    // edge directly.
    if (edge.size() > 1) {
      return (MonitorEntry)edgeSelector.getSelectedItem();
    } else {
      return getEdge().getEntries().get(0);
    }
  }

  protected void onHyperlinkActivated(HyperlinkEvent e) {
  }

  protected void showEntry(long startTime) {
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    Container mainPanel = getContentPane();
    // The rows are the label and header row, then the growing stack row, then any rows a subclass
    // adds.
    mainPanel.setLayout(new MigLayout("insets 0", "[grow]", "[][grow]" + getExtraRowConstraints()));
    // "split" keeps the label pane and the header on the same row, and "wrap" ends that row.
    mainPanel.add(hyperlinkPane, "split, growx");
    mainPanel.add(createHeader(), "wrap");

    JPanel panel = new JPanel(new BorderLayout());

    stackPanel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
    stackPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
    stackPanel.add(new JLabel(FrontendMessages.getMessage("stack.trace.at.label")));
    stackPanel.add(edgeSelector, "growx");
    stackPanel.add(showButton);
    addSection(stackPanel);
    addSection(panel);

    panel.add(stackPanel, BorderLayout.NORTH);
    panel.add(recordList.getComponent(), BorderLayout.CENTER);
    mainPanel.add(panel, "grow");
  }

  protected String getExtraRowConstraints() {
    return "";
  }

  protected MonitorEdge getEdge() {
    return edge;
  }

  protected MonitorView getView() {
    return view;
  }

  @Override
  public void refresh() {
    if (view != null) {
      setEdges(view.getEdges());
    }
  }

  public void setEdges(MonitorEdge edge) {
    this.edge = edge;
    final boolean multiple = edge.size() > 1;
    // The selector row appears only for multiple entries, since one entry has nothing to choose
    // between.
    stackPanel.setVisible(multiple);
    String label;
    if (multiple) {
      label = edge.getLabel();
      List<MonitorEntry> entries = edge.getEntries();
      // The combo model holds an array copy of the entries, so the selected index lines up with
      // getEntryRecords(i).
      DefaultComboBoxModel<MonitorEntry> comboBoxModel = new DefaultComboBoxModel<>(entries.toArray(new MonitorEntry[0]));
      edgeSelector.setModel(comboBoxModel);
      edgeSelector.setSelectedIndex(0);
    } else {
      // A single entry gets an "in stack trace" suffix and its stack is loaded at once, because no
      // combo event will load it.
      label = edge.getLabel() + " " + FrontendMessages.getMessage("in.stack.trace.label");
      setRecords(edge.getEntryRecords(0));
    }
    // nobr keeps the HTML label on one line.
    hyperlinkPane.setText(wrapHtml(label));
  }

  private String wrapHtml(String label) {
    return "<nobr>" + label + "</nobr>";
  }

  private void setRecords(List<FrameLocation> recordKeys) {
    DefaultListModel listModel = new DefaultListModel();
    // The builder turns the frame locations into list rows using the window's services, and the
    // new model replaces the old one.
    CallTreeModelBuilder.build(context.getServices(), listModel, recordKeys);
    recordList.setModel(listModel);
  }

  private class EdgeCellRenderer extends CellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // Each combo item is shown as its start time relative to the monitor's base time, not as the
      // entry object.
      return super.getListCellRendererComponent(list, DurationFormat.formatDuration(((MonitorEntry)value).getStartTime() - context.getMonitor().getBaseTime(), true,
          DurationFormat.Resolution.MICROSECONDS), index, isSelected, cellHasFocus);
    }
  }
}
