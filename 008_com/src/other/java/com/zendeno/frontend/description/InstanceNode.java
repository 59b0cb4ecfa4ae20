/*
 * Selection step for a single object instance that may carry a styled description text.
 * addControls turns the text into a styled label, and that label is then used to write the HTML
 * details and the verbose XML attribute, so both depend on addControls having run.
 */
package com.zendeno.frontend.description;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionStep;
import com.sylanex.base.html.HtmlEscaper;
import com.sylanex.base.widgets.LabelText;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.jdom.Element;

public class InstanceNode extends SelectionStep {

    /**
     * A verbose description of the instance.
     */
    private String styledText;

    /**
     * The label containing the verbose description of the instance. May be <code>null</code>.
     */
    private StyledLabel styledLabel;

    /**
     * styledText may be null, in which case the step shows and exports no description.
     */
    public InstanceNode(String styledText, HeapWalkerView host) {
        super(host);
        this.styledText = styledText;
    }

    @Override
    protected String getDescription() {
        return "Instance";
    }

    @Override
    protected void addControls(JPanel host) {
        // A null text adds nothing and leaves styledLabel null.
        if (styledText != null) {
            styledLabel = StyledLabelBuilder.createStyledLabel(styledText);
            host.add(styledLabel, "newline, skip");
        }
    }

    @Override
    protected void writeDetails(PrintWriter out, File zipRoot) {
        // Writes the label built in addControls, not the raw text.
        if (styledText != null) HtmlEscaper.writeLabel(styledLabel, out);
    }

    @Override
    public String getElementName() {
        return "object";
    }

    @Override
    protected void addAttributes(Element parent) {
        super.addAttributes(parent);
        // This checks the label rather than the text, so nothing is exported if addControls has
        // not created a label.
        if (styledLabel != null) parent.setAttribute("verbose", LabelText.toXmlText(styledLabel));
    }

}
