/*
 * Lists incoming or outgoing references, each shown as the three-part description its record
 * returns, with the middle part in bold. The records are turned into descriptions once, before the
 * superclass stores them. ItemListPanel therefore holds String arrays rather than strings, and
 * this class overrides both createComponent and toText to handle them.
 */
package com.zendeno.frontend.panel;

import com.zendeno.core.comm.heap.ReferenceType;
import com.zendeno.core.model.DepthRecord;
import com.selmevel.ui.html.HtmlUtils;

import java.awt.Font;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ReferenceList extends ItemListPanel {

    private ReferenceType referenceType;
    private boolean holders;

    /**
     * This runs before the superclass constructor body, because its result is the argument to
     * super. Each record is described with two null arguments.
     */
    private static String[][] describeAll(DepthRecord[] refs) {
        String[][] descriptions = new String[refs.length][];
        for (int i = 0; i < descriptions.length; i++) {
            descriptions[i] = refs[i].describe(null, null);
        }
        return descriptions;
    }

    public ReferenceList(ReferenceType referenceType,
                         DepthRecord[] refs, boolean holders) {
        super(describeAll(refs));
        this.referenceType = referenceType;
        this.holders = holders;
    }

    /**
     * The holders flag changes only the incoming wording. Any reference type other than INCOMING
     * or OUTGOING throws, and so does singularName, which calls this method.
     */
    protected String pluralName() {
        if (referenceType == ReferenceType.INCOMING)
            return "incoming references, "
                + (holders ? "reference holders" : "referenced objects");

        else if (referenceType == ReferenceType.OUTGOING)
            return "outgoing references";

        else
            throw new RuntimeException("Invalid reference type "
                                        + referenceType);
    }

    protected String singularName() {
        // The singular form is the plural text with its first letter capitalized, so "outgoing
        // references" becomes "Outgoing references" and the wording stays plural.
        String name = pluralName();
        StringBuffer retval = new StringBuffer();
        retval.append(Character.toUpperCase(name.charAt(0)));
        retval.append(name.substring(1));
        return retval.toString();
    }

    protected JComponent createComponent(Object item) {
        String[] descriptions = (String[]) item;
        JLabel description1 = new JLabel(descriptions[0]);
        JLabel description2 = new JLabel(descriptions[1]);
        JLabel description3 = new JLabel(descriptions[2]);
        Font font = description1.getFont();
        description1.setFont(font.deriveFont(Font.PLAIN));
        // Only the first label carries the inherited icon, and only when there are several
        // references.
        if (hasMultiple())
            description1.setIcon(icon);
        description2.setFont(font.deriveFont(Font.BOLD));
        description3.setFont(font.deriveFont(Font.PLAIN));
        Box descriptionBox = Box.createHorizontalBox();
        descriptionBox.add(description1);
        descriptionBox.add(description2);
        descriptionBox.add(description3);
        return descriptionBox;
    }

    /**
     * Each part is escaped here, and spaces are placed around the bold part, whereas the Swing box
     * joins the parts directly.
     */
    protected String toText(Object item) {
        String[] descriptions = (String[]) item;
        StringBuffer retval = new StringBuffer();
        retval.append(HtmlUtils.escapeHtml(descriptions[0]));
        retval.append(" <b>");
        retval.append(HtmlUtils.escapeHtml(descriptions[1]));
        retval.append("</b> ");
        retval.append(HtmlUtils.escapeHtml(descriptions[2]));
        return retval.toString();
    }
}
