/*
 * Dialog for editing one MBean telemetry line: a caption, an MBean object name and an attribute
 * path. showForEdit loads a line into the fields, makes them editable only for a writable session
 * and shows the dialog. accept validates the fields and, only if every check passes, writes them
 * back into that same line object. The select button opens MBeanChooser on a fresh line and copies
 * its bean name and path into the fields. The fields and button are built in createButtons, so
 * createMainComponent and addListeners depend on that having run first.
 */
package com.zendeno.frontend.telemetry.view2;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.undo.BasePanel;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.telemetry.MBeanLine;
import com.zendeno.telemetry2.TelemetryPaths;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TelemetryLineEditor extends AbstractDialog {

    /**
     * Component names assigned to the three fields and the select button in createButtons.
     */
    public static final String LINE_NAME = "lineName";
    public static final String OBJECT_NAME = "objectName";
    public static final String ATTRIBUTE_NAME = "attributeName";
    public static final String SELECT_BUTTON = "selectButton";
    private BasePanel lineNameField;
    private BasePanel objectNameField;
    private BasePanel attributeNameField;
    private JButton selectButton;
    private AbstractSection profilerWindow;
    private TelemetryNameRegistry nameRegistry;
    private MBeanLine telemetryLine;

    public TelemetryLineEditor(Window window, AbstractSection profilerWindow, TelemetryNameRegistry nameRegistry) {
        super(window);
        init(profilerWindow, nameRegistry);
    }

    private void init(AbstractSection profilerWindow, TelemetryNameRegistry nameRegistry) {
        this.profilerWindow = profilerWindow;
        this.nameRegistry = nameRegistry;
        initialize2();
    }

    /**
     * Keeps the line object itself, and accept later writes the edited values into it, so accept
     * needs this to have run first.
     */
    public void setLine(MBeanLine line) {
        telemetryLine = line;
        lineNameField.setText(line.getName());
        objectNameField.setText(line.getBeanName());
        attributeNameField.setText(line.getAttributePath());
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.telemetries";
    }

    @Override
    protected String createTitle() {
        return TelemetryMessages.getString("edit.mbean.line.title");
    }

    @Override
    protected void createButtons() {
        // The text fields are created here together with the select button, because
        // createMainComponent and addListeners use them.
        super.createButtons();
        lineNameField = new BasePanel();
        lineNameField.setName(LINE_NAME);
        objectNameField = new BasePanel();
        objectNameField.setName(OBJECT_NAME);
        attributeNameField = new BasePanel();
        attributeNameField.setName(ATTRIBUTE_NAME);

        selectButton = new JButton(CommonIcons.searchIcon);
        SwingUtils.setButtonTextWithMnemonic(TelemetryMessages.getString("select.action"), selectButton);
        selectButton.setName(SELECT_BUTTON);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        selectButton.addActionListener(actionEvent -> onSelectClicked());
    }

    @Override
    protected JComponent createMainComponent() {
        JPanel dialogPanel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
        dialogPanel.add(new JLabel(SwingUtils.stripMnemonic(TelemetryMessages.getString("line.caption.label"))));
        dialogPanel.add(lineNameField, "growx, spanx, wrap para");
        dialogPanel.add(new JLabel(TelemetryMessages.getString("mbean.object.name.label")));
        dialogPanel.add(objectNameField, "growx");
        dialogPanel.add(selectButton, "spany 2, grow, wrap");
        dialogPanel.add(new JLabel(TelemetryMessages.getString("path.to.value.label")));
        dialogPanel.add(attributeNameField, "growx, wrap");
        return dialogPanel;
    }

    @Override
    protected int getInitialWidth() {
        return 500;
    }

    @Override
    protected int getInitialHeight() {
        return -1;
    }

    /**
     * The chooser fills a fresh line rather than telemetryLine, so the edited line only changes on
     * accept.
     */
    private void onSelectClicked() {
        MBeanLine line = new MBeanLine();
        if (MBeanChooser.select(line, profilerWindow, selectButton)) {
            objectNameField.setText(line.getBeanName());
            attributeNameField.setText(line.getAttributePath());
            // A caption the user already typed is kept; only a blank one is filled from the
            // unescaped attribute path.
            if (lineNameField.getText().trim().isEmpty()) {
                lineNameField.setText(TelemetryPaths.unescape(line.getAttributePath()));
            }
        }
    }

    @Override
    protected void accept() {
        String lineName = lineNameField.getText().trim();
        if (lineName.isEmpty()) {
            DialogUtil.showMessage(this, TelemetryMessages.getString("enter.line.caption.alert"), null, 2);
            lineNameField.requestFocus();
            return;
        }

        if (nameRegistry.containsName(lineName)) {
            DialogUtil.showMessage(this, TelemetryMessages.getString("name.exists.alert"),
                      TelemetryMessages.getString("telemetry.line.name.exists.message"), 2);
            lineNameField.requestFocus();
            return;
        }

        String beanName = objectNameField.getText().trim();
        if (beanName.isEmpty()) {
            DialogUtil.showMessage(this, TelemetryMessages.getString("enter.mbean.object.name.alert"), null, 2);
            objectNameField.requestFocus();
            return;
        }

        if (attributeNameField.getText().trim().isEmpty()) {
            DialogUtil.showMessage(this, TelemetryMessages.getString("enter.path.to.numeric.value.alert"),
                      null, 2);
            attributeNameField.requestFocus();
            return;
        }
        // Reached only when every check passed; values are stored trimmed, so "  x " becomes "x".
        telemetryLine.setName(lineName);
        telemetryLine.setBeanName(objectNameField.getText().trim());
        telemetryLine.setAttributePath(attributeNameField.getText().trim());
        super.accept();
    }

    public boolean showForEdit(MBeanLine line) {
        setLine(line);
        // In a read-only session the values are still shown, but all three fields are locked and
        // the select button is disabled.
        boolean edit = !profilerWindow.getContext().getSession().isReadOnly();
        attributeNameField.setEditable(edit);
        lineNameField.setEditable(edit);
        objectNameField.setEditable(edit);
        selectButton.setEnabled(edit);
        setVisible(true);

        // Read once setVisible returns, so the result tells whether the user confirmed rather than
        // cancelled.
        return !isCanceled();
    }
}
