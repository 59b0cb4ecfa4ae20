/*
 * Modal editor for one MBean telemetry line: its caption, the MBean object name and the path to a
 * numeric value inside it. Fields are built in createButtons, laid out in computeSize, filled by
 * populate and written back to the same MBeanLine only after initialize has validated them. The
 * Select button opens the attribute picker through AttributePicker.fillPickedAttribute and copies
 * the chosen bean and path into the fields. The call order editLine expects is populate, then a
 * blocking setVisible, then reading isCancelled.
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.zendeno.common.AttributePaths;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.settings.telemetry.MBeanLine;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MBeanLineDialog extends AbstractDialog
{
    /**
     * The constants are used as component names for the three text fields and the Select button.
     */
    public static final String LINE_NAME = "lineName";
    public static final String OBJECT_NAME = "objectName";
    public static final String ATTRIBUTE_NAME = "attributeName";
    public static final String SELECT_BUTTON = "selectButton";

    private UndoableTextField lineCaptionField;
    private UndoableTextField objectNameField;
    private UndoableTextField attributePathField;
    private JButton selectButton;
    private CpuViewBase frontend;
    private NameScope telemetryNames;
    /**
     * The line being edited; initialize writes into it, so populate must have run before the
     * dialog can confirm.
     */
    private MBeanLine line;

    public MBeanLineDialog(Window parent, CpuViewBase frontend, NameScope telemetryNames)
    {
        super(parent);
        initialize(frontend, telemetryNames);
    }

    @Override
    protected String getHelpKey()
    {
        return ConfigureTelemetriesDialog.TELEMETRIES_KEY;
    }

    private void initialize(CpuViewBase frontend, NameScope telemetryNames)
    {
        this.frontend = frontend;
        this.telemetryNames = telemetryNames;
        initialize2();
    }

    public void populate(MBeanLine line)
    {
        // The reference to the given line is kept so that confirming edits it in place instead of
        // making a copy.
        this.line = line;
        lineCaptionField.setText(line.getName());
        objectNameField.setText(line.getBeanName());
        attributePathField.setText(line.getAttributePath());
    }

    @Override
    protected String getDialogTitle()
    {
        return "Edit MBean Line";
    }

    @Override
    protected void createButtons()
    {
        super.createButtons();
        lineCaptionField = new UndoableTextField();
        lineCaptionField.setName(LINE_NAME);
        objectNameField = new UndoableTextField();
        objectNameField.setName(OBJECT_NAME);
        attributePathField = new UndoableTextField();
        attributePathField.setName(ATTRIBUTE_NAME);
        selectButton = new JButton("Select", com.welneria.framework.gui.IconLoader.searchIcon);
        selectButton.setMnemonic('S');
        selectButton.setName(SELECT_BUTTON);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        // The Select button runs getLayoutConstraints, which starts the attribute picker.
        selectButton.addActionListener(e -> getLayoutConstraints());
    }

    @Override
    protected JComponent computeSize()
    {
        // Three columns: labels, growing fields and the Select button, which spans the object name
        // and path rows.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
        panel.add(new JLabel("Line caption:"));
        panel.add(lineCaptionField, "growx, spanx, wrap para");
        panel.add(new JLabel("MBean object name:"));
        panel.add(objectNameField, "growx");
        panel.add(selectButton, "spany 2, grow, wrap");
        panel.add(new JLabel("Path to the value:"));
        panel.add(attributePathField, "growx, wrap");
        return panel;
    }

    @Override
    protected int getDialogWidth()
    {
        return 500;
    }

    @Override
    protected int getDialogHeight()
    {
        // The -1 height is passed to the base dialog in place of a fixed height value.
        return -1;
    }

    private void getLayoutConstraints()
    {
        // A temporary line collects the choice, so a cancelled pick leaves the fields unchanged.
        MBeanLine newLine = new MBeanLine();
        if (AttributePicker.fillPickedAttribute(newLine, frontend, selectButton))
        {
            objectNameField.setText(newLine.getBeanName());
            attributePathField.setText(newLine.getAttributePath());
            // A caption is generated from the path only when the field is blank, so a caption the
            // user typed is never overwritten.
            if (lineCaptionField.getText().trim().isEmpty())
            {
                lineCaptionField.setText(AttributePaths.toCaption(newLine.getAttributePath()));
            }
        }
    }

    @Override
    protected void initialize()
    {
        // Checks run in a fixed order: caption present, caption free in the name scope, object
        // name present, path present. Each failure shows a message, focuses its field and returns
        // before super.initialize, so the line is left untouched.
        String caption = lineCaptionField.getText().trim();
        if (caption.isEmpty())
        {
            MessageDialogs.showMessage(this, "Please enter a line caption", null, 2);
            lineCaptionField.requestFocus();
            return;
        }

        // The trimmed caption is what gets checked, matching what is stored later.
        if (telemetryNames.isNameTaken(caption))
        {
            MessageDialogs.showMessage(this, "Name already exists", "A telemetry line with that name already exists. Please choose a different name.", 2);
            lineCaptionField.requestFocus();
            return;
        }

        if (objectNameField.getText().isEmpty())
        {
            MessageDialogs.showMessage(this, "Please enter an MBean object name", null, 2);
            objectNameField.requestFocus();
            return;
        }

        if (attributePathField.getText().isEmpty())
        {
            MessageDialogs.showMessage(this, "Please enter a path to the numeric value", null, 2);
            attributePathField.requestFocus();
            return;
        }

        // All three values are written only after every check has passed, and they are trimmed on
        // the way in.
        line.setName(caption);
        line.setBeanName(objectNameField.getText().trim());
        line.setAttributePath(attributePathField.getText().trim());
        super.initialize();
    }

    public boolean editLine(MBeanLine line)
    {
        populate(line);
        setVisible(true);
        // The result is true unless the dialog ended cancelled, and only then has the line been
        // changed.
        return !isCancelled();
    }
}
