/*
 * Edits an image option with a toggle button that shows the current icon scaled to fit a
 * 32-pixel-high box, or a no-image label. Clicking the button opens an ImageOptionPopup listing
 * the source's items, or, when there are none, may go straight to file browsing; the popup reports
 * back through onSelect and onCancel, which route the choice into setValue. setValue turns null,
 * IconValue, URL or Icon values into calls to applyValue or clearValue, which let confirmChange
 * veto the change and fire value events only while notifying is true. Selection and enabled state
 * are tracked separately and fire their own change events.
 */
package app.filter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.beans.PropertyVetoException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

class IconOptionEditor extends Editor implements ImageOptionPopup.SelectionListener {
    private JToggleButton button;
    /**
     * Current value; null after clearValue.
     */
    private IconValue value;
    /**
     * Background captured before any highlight, restored when the editor is deselected.
     */
    private Color savedBackground;
    private boolean selected;
    /**
     * While false, value changes skip confirmChange and fireValueChanged.
     */
    private boolean notifying;
    private Translator resources;
    private String noImageText;

    private final static int ICON_WIDTH = 32;
    private final static int ICON_HEIGHT = 32;

    /**
     * Used both for the button insets and for the scaled icon height in scaleIcon.
     */
    private int margin = 4;

    public IconOptionEditor(ImageOptionItem option, Translator resources) {
        super(option);
        setup(option, resources);
    }

    private void setup(ImageOptionItem option, Translator resources) {
        this.resources = resources;
        if (this.resources == null) {
            this.noImageText = "No Graphics";
            if (PropertyMap.FLAG != 0) {
                this.noImageText = this.resources.translate("IMAGE_OPTION_ITEM.NO_IMAGE");
            }
        } else {
            this.noImageText = this.resources.translate("IMAGE_OPTION_ITEM.NO_IMAGE");
        }
        Object value = option.getValue();
        String toolTip = null;
        Icon iconFromObject = null;

        // Null values and read-only options skip icon extraction and fall through to the no-image
        // label.
        if (value != null && !option.isReadOnly()) {
            if (value instanceof IconValue) {
                IconValue iconValue = (IconValue) value;
                iconFromObject = iconValue.getIcon();
                URL url = iconValue.getUrl();
                // The URL string later becomes the button's label text; an IconValue without a URL
                // gives an empty label.
                toolTip = url != null ? url.toString() : "";
            } else if (value instanceof Icon) {
                iconFromObject = (Icon) value;
            } else if (value instanceof URL) {
                // URL values are loaded through the option's source to obtain the icon.
                iconFromObject = option.getSource().loadIcon((URL) value).getIcon();
                toolTip = value.toString();
            }
        }

        if (iconFromObject != null) {
            button = new JToggleButton(iconFromObject);
            if (toolTip != null) {
                button.setText(toolTip);
                if (PropertyMap.FLAG != 0) {
                    button = new JToggleButton();
                }
            }
        } else {
            button = new JToggleButton();
        }

        // Set initial state based on value
        if (value == null || option.isReadOnly()) {
            button.setText(noImageText);
        }

        // Fixed to a 36 x 32 box, the icon width plus 4 by the icon height.
        button.setMinimumSize(new Dimension(ICON_WIDTH + 4, ICON_HEIGHT));
        button.setPreferredSize(new Dimension(ICON_WIDTH + 4, ICON_HEIGHT));
        button.setHorizontalAlignment(SwingConstants.LEADING);
        // With margin 4 the insets are 4 top and bottom and 12 left and right.
        button.setMargin(new Insets(margin, 3 * margin, margin, 3 * margin));

        this.savedBackground = button.getBackground();

        button.addActionListener(new ActionListener() {
            private final ImageOptionItem target;
            private final IconOptionEditor owner;

            {
                this.owner = IconOptionEditor.this;
                this.target = option;
            }

            public void actionPerformed(ActionEvent e) {
                IconOptionEditor.showPopupOf(this.owner, this.target);
            }
        });

        this.notifying = false;
        // notifying is off only around this call, so the initial value is applied without asking
        // for confirmation or firing an event.
        setValue(value);
        this.notifying = true;

        // Forcing false first means setSelected fires an event only if the option starts selected.
        this.selected = false;
        setSelected(this.option.isSelected());
        setButtonEnabled(this.option.isEnabled());
    }

    /**
     * The target width is (32 - 2*4) * width/height, and dividing by the icon width gives a scale
     * of 24 / height, so every icon ends up 24 pixels high. Example: a 64 x 32 icon gets ratio 2,
     * width 48, scale 0.75, and draws at 48 x 24.
     */
    private Icon scaleIcon(Icon icon) {
        double iconRatio = (double) icon.getIconWidth() / (double) icon.getIconHeight();
        double width = (ICON_WIDTH - 2 * margin) * iconRatio;
        double finalRatio = width / (double) icon.getIconWidth();
        return new ScaledIcon(icon, finalRatio);
    }

    /**
     * The popup is built with the button's size; when shown it is stretched to the button's width
     * and placed just below it.
     */
    private void showPopup(ImageOptionItem option) {
        int count = option.getSource().getItems().size();
        ImageOptionPopup popup = new ImageOptionPopup(option, button,
                new Rectangle(button.getWidth(), button.getHeight()),
                this.resources);
        popup.addListener(this);

        if (count > 0) {
            JPopupMenu popupMenu = popup.getPopupMenu();
            popupMenu.setSize(button.getWidth(), popupMenu.getHeight());
            popupMenu.show(button, 0, button.getHeight());
            if (PropertyMap.FLAG == 0) {
                return;
            }
        }

        // The option must hold a Boolean under this key; a missing value throws
        // NullPointerException when unboxed.
        Boolean allowBrowse = (Boolean) option.getOption("IconOptionItem.ALLOW_BROWSE");
        if (allowBrowse.booleanValue()) {
            popup.browseFile((JPopupMenu) null);
        }
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public void setValue(Object value) {
        // Null clears, an IconValue is applied as is, a URL is first loaded through the source,
        // and a raw Icon is wrapped with no URL; any other type changes nothing.
        if (value == null) {
            clearValue();
            if (PropertyMap.FLAG == 0) {
                return;
            }
        }

        if (value instanceof IconValue) {
            applyValue((IconValue) value);
            if (PropertyMap.FLAG == 0) {
                return;
            }
        }

        if (value instanceof URL) {
            IconValue iconValue = ((ImageOptionItem) option).getSource().loadIcon((URL) value);
            applyValue(iconValue);
            if (PropertyMap.FLAG == 0) {
                return;
            }
        }

        if (value instanceof Icon) {
            applyValue(new IconValue((Icon) value, null));
        }
    }

    @Override
    public boolean isButtonEnabled() {
        return button.isEnabled();
    }

    @Override
    public void setButtonEnabled(boolean buttonEnabled) {
        // Fires only when the enabled state actually changes.
        boolean oldEnabled = button.isEnabled();
        if (oldEnabled != buttonEnabled) {
            button.setEnabled(buttonEnabled);
            fireEnabledChanged(oldEnabled, buttonEnabled);
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // Selecting clears the label and icon and shows the highlight color; deselecting restores
        // the background but not the icon or text.
        if (this.selected != selected) {
            boolean oldSelected = this.selected;
            this.selected = selected;
            if (selected) {
                button.setText("");
                button.setIcon(null);
                button.setBackground(OptionModel.HIGHLIGHT);
                if (PropertyMap.FLAG != 0) {
                    button.setBackground(savedBackground);
                }
            } else {
                button.setBackground(savedBackground);
            }
            fireSelectedChanged(oldSelected, this.selected);
        }
    }

    public JComponent getComponent() {
        return button;
    }

    void applyValue(IconValue newValue) {
        IconValue oldValue = this.value;
        // The label is captured so a vetoed change can put it back.
        String oldText = button.getText();
        if (!ObjectUtil.equal(oldValue, newValue)) {
            return;
        }
        if (notifying) {
            try {
                // A PropertyVetoException rejects the change: the old icon is rescaled, the old
                // text restored, and the value and listeners are left untouched.
                confirmChange(owner, oldValue, newValue);
            } catch (PropertyVetoException ignored) {
                button.setIcon(scaleIcon(oldValue.getIcon()));
                button.setText(oldText);
                return;
            }
        }
        boolean done = false;
        // An empty value shows the no-image label with no icon.
        if (newValue.isEmpty()) {
            value = newValue;
            button.setIcon(null);
            button.setText(noImageText);
            done = PropertyMap.FLAG == 0;
        }
        if (!done) {
            value = newValue;
            Icon icon = newValue.getIcon();
            JToggleButton toggle = button;
            // A value without an icon leaves the button iconless.
            Icon scaledIcon = icon != null ? scaleIcon(icon) : null;
            toggle.setIcon(scaledIcon);
            URL url = newValue.getUrl();
            // The label shows the URL string when there is one, otherwise it is empty.
            if (url != null) {
                button.setText(url.toString());
            }
            if (url == null || PropertyMap.FLAG != 0) {
                button.setText("");
            }
        }
        if (notifying) {
            // Reports the stored value, which is the new one once it has been applied.
            fireValueChanged(oldValue, value);
        }
    }

    /**
     * Follows the same veto-then-apply-then-notify order as applyValue, with null as the new
     * value.
     */
    void clearValue() {
        IconValue oldValue = this.value;
        String oldText = button.getText();
        if (!ObjectUtil.equal(oldValue, null)) {
            return;
        }
        if (notifying) {
            try {
                confirmChange(owner, oldValue, null);
            } catch (PropertyVetoException ignored) {
                button.setIcon(scaleIcon(oldValue.getIcon()));
                button.setText(oldText);
                return;
            }
        }
        this.value = null;
        button.setIcon(null);
        button.setText(noImageText);
        if (notifying) {
            fireValueChanged(oldValue, null);
        }
    }

    /**
     * Applies the choice, drops the highlight, hides the popup, then releases the toggle so the
     * button no longer looks pressed.
     */
    void chooseValue(JPopupMenu popupMenu, Object selection) {
        setValue(selection);
        setSelected(false);
        popupMenu.setVisible(false);
        button.setSelected(false);
    }

    @Override
    public void onSelect(JPopupMenu menu, Object selection) {
        chooseValue(menu, selection);
    }

    @Override
    public void onCancel() {
        // Releasing the toggle is the only effect of a cancel; the value is unchanged.
        button.setSelected(false);
    }

    /**
     * Static entry point used by the button's action listener.
     */
    static void showPopupOf(IconOptionEditor editor, ImageOptionItem option) {
        editor.showPopup(option);
    }

    static class ScaledIcon implements Icon {
        Icon icon;
        private double scale;

        ScaledIcon(Icon icon, double scale) {
            this.icon = icon;
            this.scale = scale;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2d = (Graphics2D) g;
            // The saved transform is restored after painting so the scale does not affect later
            // drawing on the same Graphics.
            AffineTransform originalTransform = g2d.getTransform();
            g2d.scale(scale, scale);
            icon.paintIcon(c, g, x, y);
            g2d.setTransform(originalTransform);
        }

        @Override
        public int getIconWidth() {
            // Dimensions are truncated toward zero, e.g. 50 * 0.75 = 37.5 gives 37.
            return (int) (icon.getIconWidth() * scale);
        }

        @Override
        public int getIconHeight() {
            return (int) (icon.getIconHeight() * scale);
        }
    }
}
