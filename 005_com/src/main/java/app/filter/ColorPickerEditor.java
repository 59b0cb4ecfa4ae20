/*
 * Edits a Color option through a text field that shows the color as text, with an optional swatch,
 * plus a button or icon that opens either a ColorMenu popup or a ColorChooserDialog. The
 * constructor reads flags from the typeProperties map to arrange the button panel, then installs
 * the listener from createActionListener, whose choice of popup depends on the option's read-only,
 * nullable and icon-trigger settings. Colors from either route reach setValue, which updates the
 * swatch before handing the value to the superclass, and committed text is also recorded through
 * ColorMenu.addRecentColor. The nested ColorTextField converts text and Color through one shared
 * ColorModelState.
 */
package app.filter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

class ColorPickerEditor extends ComponentEditor implements ColorMenu.PopupCallback {
    /**
     * Keys looked up in typeProperties, and USE_ICON_AS_TRIGGER_KEY also in the option itself, to
     * configure the button panel.
     */
    static final String USE_ICON_AS_TRIGGER_KEY = "JTextFieldColorEditor.useIconAsTrigger";
    static final String BUTTON_FOCUSABLE_KEY = "JTextFieldColorEditor.buttonIsFocusable";
    static final String SHOW_ICON_KEY = "JTextFieldColorEditor.showIcon";
    /**
     * Action command that makes the popup open at the editor's left edge instead of its right
     * edge.
     */
    private static final String LEFT_ALIGNED_POPUP_KEY = "JTextFieldColorEditor.leftAlignedPopup";
    private final Translator resources;
    private final ColorSwatchIcon colorIcon;
    /**
     * Filled lazily by ColorTextField.setText and setColor the first time either needs the Color
     * class; shared by every instance.
     */
    static Class colorClassCache;

    /**
     * typeProperties may be null; the button panel is then left as the superclass built it and no
     * swatch label is added, so colorIcon stays null.
     */
    ColorPickerEditor(OptionModel option, Translator resources, Map typeProperties, ColorTextField colorTextField) {
        super(option, typeProperties, colorTextField);
        ColorSwatchIcon swatchIcon = null;
        if (typeProperties != null) {
            // Only an explicit Boolean.FALSE makes the button unfocusable; a missing key or any
            // other value keeps the default.
            if (Boolean.FALSE.equals(typeProperties.get(BUTTON_FOCUSABLE_KEY))) {
                buttonPanel.getButton().setFocusable(false);
            }
            // When typeProperties holds this key it decides whether the trigger is removed; only
            // when the key is absent is the option's own setting consulted.
            if (typeProperties.containsKey(USE_ICON_AS_TRIGGER_KEY)) {
                if (Boolean.TRUE.equals(typeProperties.get(USE_ICON_AS_TRIGGER_KEY))) {
                    // Removes the child at index 1 of the button panel.
                    buttonPanel.remove(1);
                    if (PropertyMap.FLAG != 0) {
                        if (Boolean.TRUE.equals(option.getOption(USE_ICON_AS_TRIGGER_KEY))) {
                            buttonPanel.remove(1);
                        }
                    }
                }
            } else if (Boolean.TRUE.equals(option.getOption(USE_ICON_AS_TRIGGER_KEY))) {
                buttonPanel.remove(1);
            }
            if (Boolean.TRUE.equals(typeProperties.get(SHOW_ICON_KEY))) {
                swatchIcon = new ColorSwatchIcon((Color) option.getValue());
                JLabel iconLabel = new JLabel(swatchIcon);
                iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 3));
                // With one component left, the label is tagged with LEFT_ALIGNED_POPUP_KEY; the
                // popup listener opens left-aligned only when an event's action command equals
                // that key.
                if (buttonPanel.getComponentCount() == 1) {
                    iconLabel.putClientProperty("JTextFieldJButtonEditor.actionCommand", LEFT_ALIGNED_POPUP_KEY);
                }
                buttonPanel.add(iconLabel, "West");
            }
        }
        // Set after the panel is arranged; the listener type is fixed here from the option's flags
        // and is not rebuilt if they change later.
        buttonPanel.setActionListener(createActionListener());
        this.resources = resources;
        // Null unless SHOW_ICON_KEY was Boolean.TRUE, in which case setValue skips the swatch
        // update.
        this.colorIcon = swatchIcon;
    }

    @Override
    protected void commitText() {
        // The committed value is cast to Color before being added to the recent list, so a
        // non-Color value throws ClassCastException here; null passes the cast.
        super.commitText();
        ColorMenu.addRecentColor((Color) getValue());
    }

    @Override
    protected ActionListener createActionListener() {
        OptionModel optionModel = (OptionModel) this.option;
        // Read-only, nullable or icon-trigger options get the ColorMenu popup; all other options
        // open the chooser dialog.
        if (optionModel.isReadOnly() || optionModel.isNullable() || optionModel.isIconTrigger()) {
            return new ActionListener() {
                private final ColorPickerEditor editor;
                {
                    this.editor = ColorPickerEditor.this;
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    this.editor.showPopupAt(LEFT_ALIGNED_POPUP_KEY.equals(e.getActionCommand()));
                }
            };
        }
        return new ActionListener() {
            private final ColorPickerEditor editor;
            {
                this.editor = ColorPickerEditor.this;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                this.editor.showDefaultPopup();
            }
        };
    }

    void showPopupAt(boolean leftAligned) {
        showPopupMenu(this.trigger, leftAligned);
    }

    /**
     * The x offset is 0 when left-aligned; otherwise it is the editor width minus the popup's
     * preferred width, so their right edges line up, e.g. 200 - 150 = 50. The y offset is the
     * invoker's height, placing the popup just below it.
     */
    void showPopupMenu(JComponent invoker, boolean leftAligned) {
        JPopupMenu popupMenu = createChooser(invoker).getPopupMenu();
        popupMenu.show(invoker, leftAligned ? 0 : getComponent().getWidth() - popupMenu.getPreferredSize().width, invoker.getHeight());
    }

    /**
     * A fresh ColorMenu is built on every call, registered with this editor as its callback and
     * preset to the current value.
     */
    ColorMenu createChooser(JComponent owner) {
        ColorMenu chooser = new ColorMenu((OptionModel) this.option, owner, this.resources);
        chooser.addCallback(this);
        chooser.setColor((Color) getValue());
        return chooser;
    }

    void showDefaultPopup() {
        pickColor(this.trigger);
    }

    /**
     * The dialog gets an empty title; a null result leaves the current value untouched.
     */
    void pickColor(JComponent owner) {
        Color color = ColorChooserDialog.choose(owner, "", (Color) getValue(), this.option);
        if (color != null) {
            setValue(color);
        }
    }

    @Override
    public void setValue(Object value) {
        // Only Color values update the swatch; null and other types still go to the superclass
        // unchanged.
        if (this.colorIcon != null && (value instanceof Color)) {
            this.colorIcon.setColor((Color) value);
        }
        super.setValue(value);
    }

    @Override
    public void onSelected(JPopupMenu popupMenu, Object value) {
        // The value is applied before the popup is hidden.
        setValue(value);
        popupMenu.setVisible(false);
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Chooses between the active and inactive text-field background from the look-and-feel
     * defaults.
     */
    Color pickBackground(boolean enabled) {
        return enabled ? UiDefaults.getColor("TextField.background") : UiDefaults.getColor("TextField.inactiveBackground");
    }

    /**
     * One ColorModelState is shared by the properties map, under PropertyKeys2.COLOR_STATE, and
     * the text field, so both read and write the same state. The map holds no flag keys, so the
     * button stays focusable, the icon-trigger setting comes from the option, and no swatch label
     * is added.
     */
    static ColorPickerEditor create(OptionModel option, Translator resources) {
        ColorModelState colorState = createEditorState(option);
        Map properties = new HashMap();
        properties.put(PropertyKeys2.COLOR_STATE, colorState);
        return new ColorPickerEditor(option, resources, properties, new ColorTextField(colorState, true));
    }

    static ColorModelState createEditorState(OptionModel option) {
        return ColorModelState.of(option);
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
     * text-field methods need no try block.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static class ColorTextField extends JTextField {
        private final ColorModelState state;
        private ColorSwatchIcon colorIcon;
        private int iconX;

        ColorTextField(ColorModelState state, boolean showIcon) {
            // Ten columns wide by default.
            super(10);
            this.state = state;
            // Runs before colorIcon is assigned, so only the text is set to the formatted form of
            // null.
            setColor(null);
            if (showIcon) {
                this.colorIcon = new ColorSwatchIcon(null);
                this.iconX = 3;
                Insets insets = getMargin();
                // The left margin leaves room for the painted swatch: iconX + 3 + icon width, e.g.
                // 3 + 3 + 16 = 22 pixels for a 16-pixel icon.
                setMargin(new Insets(insets.top, this.iconX + 3 + this.colorIcon.getIconWidth(), insets.bottom, insets.right));
                if (PropertyMap.FLAG != 0) {
                    this.colorIcon = null;
                    this.iconX = 0;
                }
            } else {
                this.colorIcon = null;
                this.iconX = 0;
            }
            // Keeps the minimum width at 40 pixels or more, while keeping the current minimum
            // height.
            setMinimumSize(new Dimension(Math.max(getMinimumSize().width, 40), getMinimumSize().height));
        }

        @Override
        public void setText(String text) {
            ColorModelState colorModelState = this.state;
            Class cls = ColorPickerEditor.colorClassCache;
            if (cls == null) {
                cls = ColorPickerEditor.loadClass("java.awt.Color");
                ColorPickerEditor.colorClassCache = cls;
            }
            setColor((Color) colorModelState.parse(text, cls));
        }

        void setColor(Color color) {
            if (this.colorIcon != null) {
                this.colorIcon.setColor(color);
            }
            ColorModelState colorModelState = this.state;
            Class cls = ColorPickerEditor.colorClassCache;
            if (cls == null) {
                cls = ColorPickerEditor.loadClass("java.awt.Color");
                ColorPickerEditor.colorClassCache = cls;
            }
            // Calls the superclass setText directly; calling this class's override would parse the
            // text again and loop back here.
            super.setText(colorModelState.format(color, cls));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (this.colorIcon != null) {
                // Drawn after the text, vertically centered: in a 24-pixel field with a 12-pixel
                // icon, y = (24 - 12) / 2 = 6.
                this.colorIcon.paintIcon(this, g, this.iconX, (getHeight() - this.colorIcon.getIconHeight()) / 2);
            }
        }
    }
}
