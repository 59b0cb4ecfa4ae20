/*
 * Builds a selector made of a combo box of items and a list that shows the entries of whichever
 * item is chosen, and writes the same content out as an HTML table. The constructor fills the list
 * from the first item. Later, ComboSelectionListener refills it from the combo's selection through
 * toItems, and ItemLabelRenderer names the combo entries through formatItemLabel. Subclasses
 * supply toItems and writeItem, and may replace the renderer and the list.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchableList;
import com.selmevel.ui.html.HtmlUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

public abstract class AbstractSelectorPanel
{
    /**
     * Package-visible so ComboSelectionListener can read the selection and refill the list.
     */
    JComboBox combo;
    JList list;
    private String label;

	final SelectionStep owner;

	protected AbstractSelectorPanel(final SelectionStep abstractSelectionStep,
			JPanel panel, String string, List items, String string2)
    {
		this.owner = abstractSelectionStep;
		this.label = string2;
        // The renderer is created first because createList picks the list class from the
        // renderer's type.
        ListCellRenderer listCellRenderer = createRenderer();
        list = createList(listCellRenderer);
        list.setCellRenderer(listCellRenderer);
        // With no items the list stays empty; otherwise it starts with the first item's entries,
        // matching the combo's initial selection.
        if (items.size() > 0)
        {
            list.setListData(toItems((Object)items.get(0)));
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane jScrollPane = new JScrollPane(list);
        abstractSelectionStep.sizeScrollPane(list, jScrollPane, items.size() == 1);
        combo = new JComboBox(items.toArray());
        combo.setRenderer(new ItemLabelRenderer(this, abstractSelectionStep,
				string, items));
        combo.setBackground(panel.getBackground());
        combo.addActionListener(new ComboSelectionListener(this, abstractSelectionStep,
				jScrollPane, panel));
        // With zero or one item a fixed label replaces the combo, since there is nothing to
        // choose; the combo is still built and kept for writeHtml.
        if (items.size() <= 1)
        {
        	panel.add(new JLabel(this.label), "newline");
        }
        else
        {
        	panel.add(combo, "newline");
        }
        panel.add(jScrollPane, "growx");
    }

    /**
     * The default combo label is the title and the 1-based position, e.g. title "Set" and idx 2
     * give "Set 2"; item is not used here.
     */
    protected String formatItemLabel(String string, int idx, Object item)
    {
        return string + " " + idx;
    }

    protected ListCellRenderer createRenderer()
    {
        return new SearchListCellRenderer();
    }

    protected JList createList(ListCellRenderer listCellRenderer)
    {
        if (listCellRenderer instanceof SearchListCellRenderer)
        {
            return new SearchableList();
        }
        return new JList();
    }

    protected abstract Object[] toItems(Object item);

    protected abstract void writeItem(Object item, PrintWriter writer, File file);

    public void writeHtml(PrintWriter writer, File file)
    {
        writer.print("<table border=\"0\" cellpadding=\"0\">\n");
        int count = combo.getItemCount();
        // Zero items also reach the else branch, which then prints an empty table.
        if (count == 1)
        {
            writer.print("<tr><td valign=\"top\">");
            writer.print(label);
            writer.print("&nbsp;</td><td>");
            writeItem(combo.getItemAt(0), writer, file);
            writer.print("</td></tr>\n");
        }
        else
        {
            JList jList = new JList();
            for (int i = 0; i < count; i++)
            {
                Object point = combo.getItemAt(i);
                writer.print("<tr><td valign=\"top\">");
                // Each row label comes from rendering the item with the combo's own renderer into
                // a throwaway list, so it matches the on-screen text; the cast needs that renderer
                // to return a JLabel.
                JLabel repPanel = (JLabel)combo.getRenderer().getListCellRendererComponent(jList, point, i, false, false);
                writer.print(HtmlUtils.escapeHtml(repPanel.getText()));
                writer.print(":</td><td>");
                writeItem(point, writer, file);
                writer.print("</td></tr>\n");
            }
        }
        writer.print("</table>\n");
    }
}
