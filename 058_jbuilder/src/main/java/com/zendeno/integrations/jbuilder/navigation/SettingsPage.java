/*
 * Property page that edits the executable path, the window-open policy and two JRE flags stored in
 * ZendeNoOpenTool. The constructor creates, lays out and wires the widgets in that order.
 * readProperties loads the stored values into the widgets and writeProperties saves them back. The
 * browse button asks ZendeNoLocator for a file chooser owned by the enclosing window and writes
 * any chosen path into the text field.
 */
package com.zendeno.integrations.jbuilder.navigation;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.properties.PropertyPage;
import com.borland.primetime.ui.MessageLabel;
import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.integrations.jbuilder.ZendeNoOpenTool;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SettingsPage extends PropertyPage {

    private JTextField executableField;
    private MessageLabel messageLabel;
    private JRadioButton askButton;
    private JRadioButton alwaysNewButton;
    private JRadioButton reuseButton;
    private ButtonGroup windowButtonGroup;
    private JCheckBox jvmpiCheckBox;
    private JCheckBox interpretedCheckBox;
    private JButton browseButton;

    /**
     * The order matters: layoutComponents and addListeners use fields that only createComponents
     * assigns, so running them earlier would hit null fields.
     */
    public SettingsPage() {
        super(new GridBagLayout());

        createComponents();
        layoutComponents();
        addListeners();
    }

    public HelpTopic getHelpTopic() {
        return null;
    }

    public void writeProperties() {
        ZendeNoOpenTool.ZENDENO_EXECUTABLE.setValue(executableField.getText());
        // The button group lets at most one radio be selected; if neither "always" nor "reuse" is
        // selected, the ask policy is saved.
        int policy;
        if (alwaysNewButton.isSelected()) policy = ZendeNoOpenTool.OPEN_WINDOW_ALWAYS;
        else if (reuseButton.isSelected()) policy = ZendeNoOpenTool.OPEN_WINDOW_REUSE;
        else policy = ZendeNoOpenTool.OPEN_WINDOW_ASK;
        ZendeNoOpenTool.OPEN_WINDOW_POLICY.setInteger(policy);
        ZendeNoOpenTool.USE_JVMPI_FOR_15.setBoolean(jvmpiCheckBox.isSelected());
        ZendeNoOpenTool.USE_INTERPRETED.setBoolean(interpretedCheckBox.isSelected());
    }

    public void readProperties() {
        // A stored path that does not exist is not copied in, and the field keeps its current
        // text; on a new page that text is the stored value set in createComponents.
        if (new File(ZendeNoOpenTool.ZENDENO_EXECUTABLE.getValue()).exists()) {
            executableField.setText(ZendeNoOpenTool.ZENDENO_EXECUTABLE.getValue());
        }
        JRadioButton button;
        // Any unrecognised stored value, such as 0 or 7, selects the ask button, matching the
        // fallback in writeProperties.
        switch (ZendeNoOpenTool.OPEN_WINDOW_POLICY.getInteger()) {
            case ZendeNoOpenTool.OPEN_WINDOW_ALWAYS:
                button = alwaysNewButton;
                break;
            case ZendeNoOpenTool.OPEN_WINDOW_REUSE:
                button = reuseButton;
                break;
            default:
                button = askButton;
                break;
        }
        button.setSelected(true);
        jvmpiCheckBox.setSelected(ZendeNoOpenTool.USE_JVMPI_FOR_15.getBoolean());
        interpretedCheckBox.setSelected(ZendeNoOpenTool.USE_INTERPRETED.getBoolean());
    }

    private void createComponents() {
        executableField = new JTextField(ZendeNoOpenTool.ZENDENO_EXECUTABLE.getValue(), 20);
        String ellipsis = "\u00B7\u00B7\u00B7";
        browseButton = new JButton(ellipsis);
        Font font = browseButton.getFont().deriveFont(Font.BOLD);
        browseButton.setFont(font);
        // keep the button as high as the text field
        Dimension size = browseButton.getPreferredSize();
        size.height = executableField.getPreferredSize().height;
        browseButton.setPreferredSize(size);
        browseButton.setMaximumSize(size);

        final int width = 250;
        messageLabel = new MessageLabel(0, width);
        String msg = "When optimizing, ZendeNo will be started or an already running instance of ZendeNo will be used.";
        messageLabel.setText(msg);

        askButton = new JRadioButton("Ask each time ");
        alwaysNewButton = new JRadioButton("Always new window ");
        reuseButton = new JRadioButton("Reuse last window ");
        // Grouping makes the three radios mutually exclusive, which the mapping in writeProperties
        // relies on.
        windowButtonGroup = new ButtonGroup();
        windowButtonGroup.add(askButton);
        windowButtonGroup.add(alwaysNewButton);
        windowButtonGroup.add(reuseButton);

        jvmpiCheckBox = new JCheckBox("Use deprecated JVMPI for Java 1.5");
        interpretedCheckBox = new JCheckBox("Profile in interpreted mode");
    }

    private void layoutComponents() {
        // Rows: 0 holds the message, 1 holds the label, the stretching field and the browse
        // button, 2 and 3 hold the two option panels across three columns, and 4 holds a vertical
        // filler.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(6, 6, 12, 6);
        add(messageLabel, c);

        // GridBagLayout copies the constraints on each add, so one object is changed step by step;
        // values such as the bottom inset of 12 carry into later rows until they are reset.
        c.weightx = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.gridy++;
        c.insets.right = 2;
        add(new JLabel("ZendeNo executable:"), c);

        c.gridx++;
        c.insets.left = 2;
        c.insets.right = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(executableField, c);

        // The left inset set here is replaced a few lines below, so the browse button ends up with
        // 6 pixels on each side.
        c.insets.right = 6;
        c.gridx++;
        c.insets.left = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets.left = 6;
        add(browseButton, c);

        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 3;
        c.insets.bottom = 0;
        add(createWindowPanel(), c);

        c.gridy++;
        add(createJvmOptionsPanel(), c);

        // Moves to row 4 for the filler panel.
        c.gridy++;

        c.gridx = 0;
        c.weightx = 0;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        // With weighty 1 the empty panel takes all spare height, so the real rows stay packed at
        // the top.
        add(new JPanel(), c);
    }

    private void addListeners() {
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser starts from the field's current text; a null result leaves the field
                // unchanged.
                File file = ZendeNoLocator.chooseExecutable(executableField.getText(), findOwnerWindow());
                if (file != null) {
                    executableField.setText(file.getPath());
                }
            }
        });
    }

    private Window findOwnerWindow() {
        // Finds the nearest Window that contains this page, caching the Window class in
        // windowClass on first use; the result is null when the page is not inside a window.
        return (Window) SwingUtilities.getAncestorOfClass(windowClass == null ? windowClass = findClass("java.awt.Window") : windowClass, SettingsPage.this);
    }

    private java.awt.Component createWindowPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
        panel.setBorder(BorderFactory.createTitledBorder("Open new window in ZendeNo"));
        panel.add(askButton);
        panel.add(alwaysNewButton);
        panel.add(reuseButton);
        return panel;
    }

    private JPanel createJvmOptionsPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("JRE options"));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        panel.add(jvmpiCheckBox, c);
        c.gridy++;
        panel.add(interpretedCheckBox, c);
        c.gridy++;
        return panel;
    }

	/**
	 * Resolves a class by name and rethrows a missing class as NoClassDefFoundError with the cause
	 * attached.
	 */
	static Class findClass(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
		}
	}
	
	static Class windowClass;
}
