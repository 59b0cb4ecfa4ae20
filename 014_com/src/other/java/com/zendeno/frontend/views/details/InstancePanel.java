/*
 * Detail step for a single object that shows the object's name as a styled label and exports it as
 * an object element. A null name produces no label, no HTML and no verbose attribute.
 */
package com.zendeno.frontend.views.details;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.html.HtmlExport;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.jdom2.Element;

public class InstancePanel extends SelectionStep
{
    private String objectName;
    /**
     * Set only by buildControls and only for a non-null name, so it stays null until then.
     */
    private StyledLabel label;

    public InstancePanel(String objectName, HeapWalkerView walkerView)
    {
        super(walkerView);
        this.objectName = objectName;
    }

    @Override
    protected String getTitle()
    {
        return "Instance";
    }

    @Override
    protected void buildControls(JPanel controlPanel)
    {
        if (objectName != null)
        {
            label = StyledLabelBuilder.createStyledLabel(objectName);
            controlPanel.add(label, "newline, skip");
        }
    }

    @Override
    protected void writeDetails(PrintWriter pw, File basedOn)
    {
        // This checks the name, not the label, so a non-null name needs buildControls to have
        // created the label already.
        if (objectName != null)
        {
            HtmlExport.writeLabel(label, pw);
        }
    }

    @Override
    public String getElementName()
    {
        return "object";
    }

    @Override
    protected void addAttributes(Element element)
    {
        super.addAttributes(element);
        // This checks the label, so calling it before buildControls simply leaves out the verbose
        // attribute.
        if (label != null)
        {
            element.setAttribute("verbose", StyledLabelUtil.toText(label));
        }
    }
}
