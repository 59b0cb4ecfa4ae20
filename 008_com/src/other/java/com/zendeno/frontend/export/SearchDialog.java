/*
 * Shows read-only text in a dialog: a word-wrapping text area inside a vertically scrolling pane,
 * with a greyed note label under it. The constructor builds the widgets first, then the layout,
 * then sets up buttons, listeners and saved state. Callers push new text through setDetailText,
 * which applies it on the Swing event thread and scrolls back to the top. The overridden getters
 * give the base dialog its view id, title, 500 by 300 default size, name and offset placement.
 */
package com.zendeno.frontend.export;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.window.BaseWindow;
import com.sylanex.widgets.WindowPlacer;

import java.awt.EventQueue;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class SearchDialog extends DialogView {

    public static final Icon WINDOW_ICON = GuiHelper.loadIcon("window_view_16.png");

    private static final String VIEW_ID = "zendeno.views.detailDialog";

    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 300;

    private JScrollPane scrollPane;
    private JTextArea textArea;

    public SearchDialog(BaseWindow frame) {
        super(frame);

        // Must run before createContentPanel is used, because that method adds the scrollPane
        // field built here and would add null otherwise.
        initComponents();
        initLayout();
        configureDialog();
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel panel = new JPanel();
        // No insets, one growing column, and a wrap after each component: the first row grows to
        // hold the scroll pane, and the second keeps the label at its preferred height.
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow][]"));
        panel.add(scrollPane, "grow");
        JLabel label = new JLabel("This dialog is non-modal");
        // Disabled so the label draws greyed out as a hint rather than as content.
        label.setEnabled(false);
        panel.add(label);
        return panel;
    }

    @Override
    protected String getViewId() {
        return SearchDialog.VIEW_ID;
    }

    @Override
    protected String getDefaultTitle() {
        return "Details for Selected Element";
    }

    /**
     * Callable from any thread: the text is stored later on the event dispatch thread, after
     * pending events, and the view then scrolls back to the top.
     */
    public void setDetailText(final String detailText) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                textArea.setText(detailText);
                scrollToTop();
            }
        });
    }

    /**
     * Scrolls the output back to the top.
     */
    private void scrollToTop() {
        // A small rectangle at the origin makes the enclosing scroll pane scroll to its top-left
        // corner; the rectangle only needs to be non-empty.
        textArea.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected String getDialogName() {
        return "DetailDialog";
    }

    @Override
    protected WindowPlacer.Placement getWindowPlacement() {
        return WindowPlacer.Placement.OFFSET;
    }

    private void initComponents() {
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        scrollPane = new JScrollPane(textArea);
        // Horizontal scrolling is off because word-wrapped lines already fit the viewport width.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Configures the buttons and adds the listeners.
     */
    private void configureDialog() {
        // The close button gets a label and is then hidden along with apply and help, so none of
        // these standard buttons shows.
        setDefaultButtonVisible(false);
        getCloseButton().setText("Close");
        getApplyButton().setVisible(false);
        getCloseButton().setVisible(false);
        getHelpButton().setVisible(false);

        // State is loaded last, once the components and buttons exist.
        initListeners();
        loadState();
    }

}
