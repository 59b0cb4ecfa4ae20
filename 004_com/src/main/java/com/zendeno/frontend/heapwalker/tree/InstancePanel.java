/*
 * Shows one object's description as a styled label inside a heap walker selection panel, and
 * writes that label out to HTML and XML. When the text is null, no label is built and neither the
 * panel nor the HTML export shows anything for it.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.export.HtmlExport;
import com.welneria.framework.gui.StyledLabelUtil;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.heapwalker.AbstractSelectionPanel;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.jdom2.Element;

public class InstancePanel extends AbstractSelectionPanel {
    private String text;
    /**
     * Built only in fillPanel, so it stays null until the panel is filled or when text is null;
     * writeXml checks it for that reason.
     */
    private StyledLabel label;

    public InstancePanel(String text, HeapWalkerView view) {
        super(view);
        this.text = text;

    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("instance.label");
    }

    @Override
    protected void fillPanel(JPanel panel) {
        if (text != null) {
            // The text is handed to StyledLabelBuilder, so it is read as that builder's styling
            // markup rather than as plain text.
            label = StyledLabelBuilder.createStyledLabel(text);
            panel.add(label, "newline, skip");
        }
    }

    @Override
    protected void writeHtml(PrintWriter out, File file) {
        if (text != null) {
            HtmlExport.writeStyledLabel(label, out);
        }
    }

    @Override
    public String getElementName() {
        return "object";
    }

    @Override
    protected void writeXml(Element el) {
        super.writeXml(el);
        // The XML attribute holds the label's plain text, so styling is dropped; the attribute is
        // left out when no label was built.
        if (label != null) {
            el.setAttribute("verbose", StyledLabelUtil.toPlainText(label));
        }
    }
}
