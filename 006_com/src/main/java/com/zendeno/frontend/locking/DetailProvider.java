/*
 * Popup that shows the details of the group of lock events a MonitorGraph reports as hovered: a
 * title line, a toggle button and the stack trace of one event. The constructor first builds the
 * widgets in initComponents and then places them in layoutComponents; subclasses override both to
 * add their own widgets. Each showing pulls the hovered group through updateTraces into setTraces.
 * With several events, setTraces fills a combo box whose listener loads the chosen event's trace;
 * with one event, it loads that event's trace directly. The popup remembers its size when hidden
 * and never packs below it.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.ColorPalette;
import com.welneria.framework.gui.DetailLabel;
import com.jidesoft.popup.JidePopup;
import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.StackTraceFormatter;
import com.zendeno.frontend.ui.StackTraceList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class DetailProvider extends JidePopup
{
    public static final Icon LOCK_ICON = FrontendUtil.loadImage("lock_10.png");
    /**
     * Preferred size of the scroll pane that holds the stack trace list.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(200, 100);

    /**
     * Graph that supplies the hovered group; package-visible so TimestampCellRenderer can reach
     * the session through it.
     */
    MonitorGraph owner;

    private JToggleButton selectButton;
    private DetailLabel textPane;
    private JPanel headerPanel;
    /**
     * Package-visible because TraceSelectionListener reads its selected index.
     */
    JComboBox traceCombo;
    private ColorPalette showButton;
    private StackTraceList traceList;
    /**
     * Size the popup had when last hidden, starting at 200x200; packPopup never goes below it.
     */
    private Dimension popupSize = new Dimension(200, 200);
    private static final Dimension BUTTON_SIZE = new Dimension(16, 16);
    /**
     * Group on display; null until the first setTraces, so getSelectedTrace and the listeners need
     * setTraces to have run first.
     */
    LockEventGroup traces;
    private JScrollPane scrollPane;

    /**
     * initComponents must run before layoutComponents, which adds the widgets it creates. Both run
     * here, before any subclass constructor body, so overrides must not depend on subclass field
     * initializers.
     */
    public DetailProvider(MonitorGraph owner)
    {
        this.owner = owner;
        initComponents();
        layoutComponents();
    }

    protected void initComponents()
    {
        selectButton = new JToggleButton(LOCK_ICON, false);
        selectButton.setPreferredSize(BUTTON_SIZE);
        ButtonUtils.applyDefaultStyle(selectButton);

        textPane = new DetailLabel();
        applyColors(textPane);
        // Hyperlink events on the title go to onHyperlink, which does nothing in this class.
        textPane.addHyperlinkListener(new PopupHyperlinkListener(this));

        traceCombo = new JComboBox();
        // Picking an event reloads the trace list; the renderer shows each event as a time since
        // session start.
        traceCombo.addActionListener(new TraceSelectionListener(this));
        traceCombo.setRenderer(new TimestampCellRenderer(this));

        showButton = new ColorPalette("Show", new ShowTraceAction(this));
        showButton.setBackground(getBackgroundColor());

        traceList = new StackTraceList((FrontendFrame)owner.getController().getSession());
        scrollPane = new JScrollPane(traceList);
        scrollPane.setPreferredSize(DEFAULT_SIZE);
    }

    /**
     * With several events the combo box decides; with one, the group's event at index 0 is used.
     * Requires a non-empty group from setTraces.
     */
    protected MonitorRecord getSelectedTrace()
    {
        if (traces.getEventCount() > 1)
            return (MonitorRecord)traceCombo.getSelectedItem();
        return (MonitorRecord) getTraces().getEvents().get(0);
    }

    private void applyColors(JComponent component)
    {
        component.setForeground(getForegroundColor());
        component.setBackground(getBackgroundColor());
    }

    /**
     * Hook for every hyperlink event on the title; empty here.
     */
    protected void onHyperlink(HyperlinkEvent event)
    {
    }

    /**
     * Hook called by the Show button with the selected event's time; empty here.
     */
    protected void onLinkActivated(long time)
    {
    }

    protected void layoutComponents()
    {
        setMovable(true);
        setResizable(true);
        Container contentPane = getContentPane();
        // Rows are the title row, the growing trace row and whatever rows getLayoutSpec appends,
        // e.g. "[][grow][]" for DetailProviderImpl.
        contentPane.setLayout(new MigLayout("insets 0", "[grow]",
                "[][grow]" + getLayoutSpec()));
        contentPane.setBackground(getBackgroundColor());
        contentPane.setForeground(getForegroundColor());
        // "split" keeps the title and the toggle button in one row, with the title taking the
        // spare width.
        contentPane.add(textPane, "split, growx");
        contentPane.add(selectButton, "wrap");
        JPanel contentPanel = new JPanel(new BorderLayout());
        headerPanel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
        // Leaves a 3-pixel gap between the header and the trace list.
        headerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
        headerPanel.add(new JLabel("Stack trace at: "));
        headerPanel.add(traceCombo, "growx");
        headerPanel.add(showButton);
        applyColors(headerPanel);
        applyColors(contentPanel);
        contentPanel.add(headerPanel, BorderLayout.NORTH);
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        contentPane.add(contentPanel, "grow");
        setPreferredSize(popupSize);
    }

    /**
     * Tooltip colours from the look and feel, used for the content pane, header and buttons.
     */
    protected Color getForegroundColor()
    {
        return UIManager.getColor("ToolTip.foreground");
    }

    protected Color getBackgroundColor()
    {
        return UIManager.getColor("ToolTip.background");
    }

    protected String getLayoutSpec()
    {
        return "";
    }

    protected LockEventGroup getTraces()
    {
        return traces;
    }

    public MonitorGraph getOwner()
    {
        return owner;
    }

    public boolean isButtonSelected()
    {
        return selectButton.isSelected();
    }


    @Override protected void internalShowPopup(int x, int y, Component parent)
    {
        // Reloads the hovered group before showing, so the content matches the current hover.
        updateTraces();
        super.internalShowPopup(x, y, parent);
    }

    @Override public void packPopup()
    {
        // never shrink below the size the user last gave the popup
        setPreferredSize(null);
        // With the override cleared just above, this is the content's natural size; e.g. natural
        // 180x250 against a remembered 200x200 gives 200x250.
        Dimension size = getPreferredSize();
        size.width = Math.max(size.width, popupSize.width);
        size.height = Math.max(size.height, popupSize.height);
        setPreferredSize(size);
        super.packPopup();
    }

    public void hidePopupImmediately(boolean disposeImmediately)
    {
        // Keeps the size, possibly changed by the user, for the next packPopup, and resets the
        // toggle button so each showing starts unselected.
        popupSize = getSize();
        selectButton.setSelected(false);
        super.hidePopupImmediately(disposeImmediately);
    }

    public void updateTraces()
    {
        // The hovered group must be non-null, since setTraces dereferences it at once.
        setTraces(owner.getHoveredGroup());
    }

    public void setTraces(LockEventGroup traces)
    {
        this.traces = traces;
        int count = traces.getEventCount();
        boolean multiple = count > 1;
        // The header with the combo box is shown only for several events; a single event's trace
        // is loaded straight away.
        headerPanel.setVisible(multiple);
        String title;
        if (multiple)
        {
            // <nobr> keeps the description on one line; the single-event title adds " in:" before
            // its trace.
            title = "<html><nobr>" + traces.getDescription() + "</nobr>";
            DefaultComboBoxModel traceModel = new DefaultComboBoxModel(traces.getEvents().toArray());
            traceCombo.setModel(traceModel);
            // Selecting index 0 fires the combo box's action event, so TraceSelectionListener
            // loads the first event's trace.
            traceCombo.setSelectedIndex(0);
        }
        else
        {
            title = "<html><nobr>" + traces.getDescription() + " in:</nobr>";
            loadTraceList(traces.getStackFrames(0));
        }
        textPane.setText(title);
    }

    void loadTraceList(long[] traceEntry)
    {
        // A fresh model is filled from the frame ids and then swapped in, replacing the previous
        // trace.
        DefaultListModel model = new DefaultListModel();
        StackTraceFormatter.fillFromFrameIds(((FrontendFrame) owner.getController().getSession()).getSessionView(), model, traceEntry);
        traceList.setModel(model);
    }
}
