/*
 * Puts a labeled combo box above a page so the user can pick one statistic from a list that a
 * subclass's FeedModel supplies. The constructor creates the renderer, asks the subclass for the
 * model and registers the panel as the box's action listener, so user picks reach
 * onSelectionChanged. reload() resets the model and calls onSelectionChanged once itself. While it
 * runs, the reloading flag keeps action events from the box from calling it again; resetModel()
 * only adds new entries.
 */
package com.zendeno.frontend.i.windows;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.stats.AbstractStatistic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class DataFeedPanel extends JPanel implements ActionListener
{
    private JComboBox feedBox = SwingUtils.setMacPopDown(new JComboBox());
    private FeedModel feedModel;
    TreeLineListCellRenderer renderer;
    /**
     * True only while reload() runs, so actionPerformed ignores events caused by the model reset.
     */
    private boolean reloading;

    public DataFeedPanel()
    {
        feedBox.setName("dataFeed");
        // The renderer is assigned before the model, because FeedModel.getElementAt writes to
        // owner.renderer. createModel runs inside this constructor, before subclass constructors
        // set their own fields, so models must read subclass state later, as GcTypeModel does
        // through selector.owner.
        feedBox.setRenderer(renderer = new TreeLineListCellRenderer());
        feedBox.setModel(feedModel = createModel());

        setLayout(new MigLayout(SwingUtils.smallInsetsSpec(Edge.TOP), "[][fill, grow]", "[]"));
        add(new JLabel(getLabelText()));
        add(feedBox);

        feedBox.addActionListener(this);
    }

    protected abstract String getLabelText();

    protected abstract FeedModel createModel();

    protected abstract void onSelectionChanged();

    public void actionPerformed(ActionEvent e)
    {
        if (!reloading) onSelectionChanged();
    }

    public void resetModel()
    {
        feedModel.populate();
    }

    public void reload()
    {
        reloading = true;
        try
        {
            feedModel.reset();
            onSelectionChanged();
        }
        finally
        {
            reloading = false;
        }
    }

    /**
     * Returns null when nothing is selected; otherwise the selected item is cast to FeedEntry, so
     * the model may hold only FeedEntry items.
     */
    public AbstractStatistic getSelectedObject()
    {
        Object selectedItem = feedModel.getSelectedItem();
        if (selectedItem == null) return null;
        else return ((FeedEntry) selectedItem).value;
    }
}
