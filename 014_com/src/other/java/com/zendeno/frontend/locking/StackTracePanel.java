/*
 * Resizable popup that shows the stack trace of a selected monitor group. It has a title line, and
 * for groups with more than one event, a combo box for picking an event by time, a Show button and
 * the list of formatted stack frames. createPinButton builds these components and configurePopup
 * lays them out, so it must run first. onShow loads the owner's selected group through
 * setSelection, which decides whether the picker row is shown and which frames fill the list.
 * Subclasses extend it through onHyperlink and onEventSelected, both empty here, and through
 * getRowConstraints.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.AbstractResizablePopup;
import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DurationFormatter;
import com.zendeno.frontend.stacktrace.StackTraceFormatter;
import com.zendeno.frontend.stacktrace.StackTraceList;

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

public class StackTracePanel extends AbstractResizablePopup {
    private static final Dimension PREFERRED_SIZE = new Dimension(250, 100);

    private LockingGraphViewBase owner;
    private HtmlTextPane titleLabel;
    private JPanel detailPanel;
    private JComboBox<MonitorEntry> stackComboBox;
    private ActionButton showButton;
    private StackTraceList eventList;

    /**
     * Group currently displayed; it is null until setSelection runs, and the combo listener,
     * getSelectedStack and the Show button all read it.
     */
    private LockingGraphViewBase.MonitorGroup selection;

    public StackTracePanel(LockingGraphViewBase owner) {
        this(owner, owner);
    }

    protected StackTracePanel(LockingGraphViewBase owner, JComponent firstLevel) {
        super(firstLevel, false);
        this.owner = owner;
        initialize();
    }

    @Override
    protected void createPinButton() {
        super.createPinButton();
        titleLabel = new HtmlTextPane();
        applyColors(titleLabel);
        titleLabel.addHyperlinkListener(this::onHyperlink);
        stackComboBox = new JComboBox<>();
        // Changing the chosen entry reloads the list with that index's stack trace, so the
        // listener depends on selection already being set.
        stackComboBox.addActionListener(e -> populateEvents(selection.getStackTrace(stackComboBox.getSelectedIndex())));
        // Entries are shown by their time instead of their own text.
        stackComboBox.setRenderer(new TimeCellRenderer());
        showButton = new ActionButton("Show", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes the chosen event's time to the subclass hook.
                onEventSelected(getSelectedStack().getTime());
            }
        });
        showButton.setBackground(getBackgroundColor());
        eventList = new StackTraceList((SessionFrame) owner.getMonitor().getFrame());
        // The list's component is given PREFERRED_SIZE, which sets the popup's default size.
        eventList.installMouseListener().setPreferredSize(PREFERRED_SIZE);
    }

    protected MonitorEntry getSelectedStack() {
        // With more than one event the combo box decides; otherwise the group's first event is
        // used.
        if (selection.getEventCount() > 1) {
            return (MonitorEntry) stackComboBox.getSelectedItem();
        } else {
            // With a single event there is no choice, so use that event
            return getSelection().getEvents().get(0);
        }
    }

    protected void onHyperlink(HyperlinkEvent e) {}

    protected void onEventSelected(long eventTime) {}

    @Override
    protected void configurePopup() {
        super.configurePopup();
        Container contentPane = getContentPane();
        // Rows are the title, the growing event area, and any rows a subclass adds.
        contentPane.setLayout(new MigLayout("insets 0", "[grow]", "[][grow]" + getRowConstraints()));
        // "split" keeps the title and the pin button on one row, with the title taking the extra
        // width.
        contentPane.add(titleLabel, "split, growx");
        contentPane.add(getPinButton(), "wrap");

        JPanel eventPanel = new JPanel(new BorderLayout());
        // Columns are a label, a growing combo box and a button, with a 3-pixel gap below.
        detailPanel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
        detailPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
        detailPanel.add(new JLabel("Stack trace at: "));
        detailPanel.add(stackComboBox, "growx");
        detailPanel.add(showButton);

        applyColors(detailPanel);
        applyColors(eventPanel);
        eventPanel.add(detailPanel, BorderLayout.NORTH);
        eventPanel.add(eventList.installMouseListener(), BorderLayout.CENTER);
        contentPane.add(eventPanel, "grow");
    }

    protected String getRowConstraints() {
        return "";
    }

    protected LockingGraphViewBase.MonitorGroup getSelection() {
        return selection;
    }

    protected LockingGraphViewBase getGraphView() {
        return owner;
    }

    @Override
    protected void onShow() {
        setSelection(owner.getSelectedGroup());
    }

    public void setSelection(LockingGraphViewBase.MonitorGroup group) {
        selection = group;
        // With more than one event, the picker row is shown and the combo box lists the events in
        // group order with the first one selected; with one event, the row is hidden, the title
        // ends in " in:" and the frames at index 0 are loaded directly.
        boolean selectionSet = selection.getEventCount() > 1;
        detailPanel.setVisible(selectionSet);
        String title;
        if (selectionSet) {
            title = "<html><nobr>" + selection.getLabel() + "</nobr>";
            List<MonitorEntry> events = selection.getEvents();
            DefaultComboBoxModel<MonitorEntry> model = new DefaultComboBoxModel<>(events.toArray(new MonitorEntry[events.size()]));
            stackComboBox.setModel(model);
            stackComboBox.setSelectedIndex(0);
        } else {
            // If we have only one event, then use its stack for display
            title = "<html><nobr>" + selection.getLabel() + " in:</nobr>";
            populateEvents(selection.getStackTrace(0));
        }
        titleLabel.setText(title);
    }

    private void populateEvents(List<ObjectLocation> stackFrames) {
        // The formatter fills a fresh model using the main panel, and the model then replaces the
        // list's contents.
        DefaultListModel model = new DefaultListModel<>();
        SessionFrame frame = (SessionFrame) owner.getMonitor().getFrame();
        StackTraceFormatter.fillModel(frame.getMainPanel(), model, stackFrames);
        eventList.setModel(model);
    }

    private class TimeCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Each entry's time is shown as the offset from the controller's start time, formatted
            // as microseconds; values must be MonitorEntry instances.
            long time = ((MonitorEntry) value).getTime();
            SessionFrame frame = (SessionFrame) owner.getMonitor().getSession().getFrame();
            time -= frame.getController().getStartTime();
            String timeString = DurationFormatter.formatDuration(time, true, DurationFormatter.DurationUnit.MICROSECONDS);
            return super.getListCellRendererComponent(list, timeString, index, isSelected, cellHasFocus);
        }
    }
}
