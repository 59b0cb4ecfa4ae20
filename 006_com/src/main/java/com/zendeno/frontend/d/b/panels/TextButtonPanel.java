/*
 * A BasePanel that shows a label, a button created from a ToolbarAction, and a second label,
 * placed according to an Alignment. The constructor builds the button before the layout, because
 * initLayout adds the button field.
 */
package com.zendeno.frontend.d.b.panels;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.export.BaseViewPanel;

import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class TextButtonPanel extends BasePanel
{
    private JButton button;
    private ToolbarAction factory;
    private String firstText;
    private String secondText;
    private Alignment alignment;

    public TextButtonPanel(BaseViewPanel controller, ToolbarAction factory, String firstText, String secondText)
    {
        this(controller, factory, firstText, secondText, Alignment.TOP_LEFT);
    }

    public TextButtonPanel(BaseViewPanel controller, ToolbarAction factory, String firstText, String secondText,
            Alignment alignment)
    {
        super(controller);
        this.factory = factory;
        this.firstText = firstText;
        this.secondText = secondText;
        this.alignment = alignment;
        initButton();
        initLayout();
    }

    public ToolbarAction getFactory()
    {
        return factory;
    }

    protected void initButton()
    {
        // fillButton comes from the alignment: true for TOP_LEFT and false for CENTER. The second
        // argument is always true.
        button = factory.createButton(alignment.fillButton, true);
        ButtonUtils.applyButtonStyle(button, true);
        button.setFocusPainted(false);
    }

    protected void initLayout()
    {
        // Insets are 3 at top and bottom and 8 at left and right; the column and row constraints
        // come from the alignment.
        setLayout(new MigLayout("insets 3 8 3 8", alignment.colConstraints, alignment.rowConstraints));

        // The left constraints decide placement: "split" keeps the label, button and second label
        // in one cell.
        add(new JLabel(firstText), alignment.leftConstraints);
        add(button);
        add(new JLabel(secondText), alignment.rightConstraints);
    }

}
