package app.swing.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
   Holds the toggle button used to choose an icon option.
*/
class IconOptionItem extends BaseEditor implements ImageOptionListener2 {
    /** Button for item selection */
    private JToggleButton toggleButton;
    /** Last selected item */
    private IconUrlPair item;
    /** Default background color */
    private Color defaultBackground;
    /** Flag indicates if the picture is cleared */
    private boolean cleared;
    /** Flag that enables onItemChange notifications */
    private boolean notifying;
    /** Locale specific resources */
    private EditorEnvironment resources;
    /** Text when no image is available */
    private String emptyText;
    /** Maximum icon width */
    private static final int MAX_ICON_WIDTH = 32;
    /** Maximum icon height */
    private static final int MAX_ICON_HEIGHT = 32;
    /** Margin to be placed in both sides of the icon */
    private int margin = 4;

    /**
       Creates a new IconOption with the current specified value.
       @param ctx Specification of data type and instance
    */
    public IconOptionItem(OptionHost ctx, EditorEnvironment tab) {
        // Builds the toggle button from the host's current value. The cleared and enabled states
        // are taken from spec at the end of setup.
        super(ctx);
        setup(ctx, tab);
    }

    /**
       Performs the setup the editor's value
       @param ctx Specification of data type and instance
    */
    private void setup(OptionHost ctx, EditorEnvironment tab) {
        this.resources = tab;

        // Without resources the fixed text is used when CellSpec.mode is 0.
        if (resources == null) {
            emptyText = "No Graphics";

            if (CellSpec.mode != 0) {
                emptyText = resources.getString("IMAGE_OPTION_ITEM.NO_IMAGE");
            }
        } else {
            emptyText = resources.getString("IMAGE_OPTION_ITEM.NO_IMAGE");
        }

        Object value = ctx.getCurrentValue();
        Icon icon = null;
        URL url = null;
        String urltag = null;

        // Show previous selected image
        if ((value != null) && !ctx.isUnset()) {
            IconUrlPair iurl;

            if (value instanceof IconUrlPair) {
                iurl = (IconUrlPair) value;
                icon = iurl.getIcon();
                url = iurl.getUrl();

                // An empty tag, rather than null, makes the button text be set to "" below.
                if (url != null) {
                    urltag = url.toString();
                } else {
                    urltag = "";
                }
            } else if (value instanceof Icon) {
                icon = (Icon) value;
            } else if (value instanceof URL) {
                // A bare URL is resolved through the host's image options to get its icon.
                icon = ctx.getImageOptions().getIconUrlPair((URL) value).getIcon();
                urltag = value.toString();
            }
        }

        // Create button control
        if (icon != null) {
            toggleButton = new JToggleButton(icon);

            if (urltag != null) {
                toggleButton.setText(urltag);

                if (CellSpec.mode != 0) {
                    toggleButton = new JToggleButton();
                }
            }
        } else {
            toggleButton = new JToggleButton();
        }
        // A null or unset value shows the placeholder text, whichever branch built the button.
        if ((value == null) || ctx.isUnset()) {
            toggleButton.setText(emptyText);
        }

        // 9*32/8 gives a button 36 pixels wide and 32 high.
        toggleButton.setMinimumSize(new Dimension(9*MAX_ICON_WIDTH/8, MAX_ICON_HEIGHT));
        toggleButton.setPreferredSize(new Dimension(9*MAX_ICON_WIDTH/8, MAX_ICON_HEIGHT));
        toggleButton.setHorizontalAlignment(SwingConstants.LEADING);
        // With margin 4 the insets are 4 at top and bottom and 12 at left and right.
        toggleButton.setMargin(new Insets(margin, 3*margin, margin, 3*margin));
        // Captured before any clearing so that setCleared can restore it later.
        defaultBackground = toggleButton.getBackground();
        toggleButton.addActionListener(new IconOptionListener(this, ctx));
        // Notification is off while the initial value is applied, so construction fires no
        // vetoable or value change events.
        notifying = false;
        setValue(value);
        notifying = true;

        // Starting from false, setCleared only acts, and fires its event, when the spec reports
        // cleared.
        cleared = false;
        setCleared(spec.isCleared());
        setButtonEnabled(spec.isEnabled());
    }

    /**
       Scales the specified icon to the button height less the margins,
       keeping its aspect ratio.

       @param icon Icon to resize
       @return Scaled icon
    */
    private Icon scaleIcon(Icon icon) {
        // The factor reduces to 24 / icon height, so a scaled icon is always 24 pixels high. For
        // example, a 64x32 icon has ratio 2, target width 48 and factor 0.75, giving 48x24.
        double ar = ((double) icon.getIconWidth()) / ((double) icon.getIconHeight());
        double nw = (double) (MAX_ICON_WIDTH - 2*margin);
        nw *= ar;

        return new ScaledIcon(icon, nw/((double) icon.getIconWidth()));
    }

    /**
       Opens the pop-up menu with the list of available images.

       <p>If there is no image available (provided by ctx.getImageOptions())
       and the flag IconOptionItem.ALLOW_BROWSE is set, a file
       browser is opened instead.</p>
    */
    private void showPopup(OptionHost ctx) {
        // The menu is built and listened to even when there are no images, because browseFile is
        // called on it.
        int ic = ctx.getImageOptions().getImages().size();

        ImageOptionMenu2 iom =
            new ImageOptionMenu2(ctx,
                toggleButton,
                new Rectangle(toggleButton.getWidth(), toggleButton.getHeight()),
                resources);

        iom.addListener(this);

        if (ic > 0) {
            JPopupMenu popup = iom.getPopupMenu();

            // The popup is widened to match the button and placed just below it.
            popup.setSize(toggleButton.getWidth(), popup.getHeight());
            popup.show(toggleButton, 0, toggleButton.getHeight());

            // When CellSpec.mode is 0, showing the list ends the action, and browsing only happens
            // for an empty list.
            if (CellSpec.mode == 0) {
                return;
            }
        }
        // The attribute is unboxed directly, so it must be set to a Boolean.
        if ((Boolean) ctx.getAttribute("IconOptionItem.ALLOW_BROWSE")) {
            iom.browseFile((JPopupMenu) null);
        }
    }

    /**
       Gets the current selected Icon/URL pair.
    */
    public Object getItem() {
        return item;
    }

    /**
       Specifies the image Icon/URL pair for this editor.

       @param value IconURLPair object or an Icon object or URL object
       @see IconUrlPair
    */
    public void setValue(Object value) {
        // When CellSpec.mode is 0, exactly one branch applies. Null clears, a pair is stored as
        // is, a URL is resolved through the host's image options, and an Icon gets a pair with no
        // URL. Other types are ignored.
        if (value == null) {
            clearItem();

            if (CellSpec.mode == 0) {
                return;
            }
        }

        if (value instanceof IconUrlPair) {
            setItem((IconUrlPair) value);

            if (CellSpec.mode == 0) {
                return;
            }
        }
        if (value instanceof URL) {
            // Relies on spec being an OptionHost.
            setItem(((OptionHost) spec).getImageOptions().getIconUrlPair((URL) value));

            if (CellSpec.mode == 0) {
                return;
            }
        }
        if (value instanceof Icon) {
            setItem(new IconUrlPair((Icon) value, null));
        }
    }

    /**
       Gets the flag indicating if the button is enabled.
    */
    public boolean isButtonEnabled() {
        return toggleButton.isEnabled();
    }

    /**
       Sets the flag indicating if the button is enabled.
       This flag is independent of the cleared flag.
    */
    public void setButtonEnabled(boolean state) {
        // The enabled event fires only on an actual change.
        boolean old = toggleButton.isEnabled();

        if (old != state) {
            toggleButton.setEnabled(state);
            fireEnabledChanged(old, state);
        }
    }

    /**
       Gets the flag indicating if the image is cleared.
    */
    public boolean isCleared() {
        return cleared;
    }

    /**
       Sets the flag indicating if the image is cleared.
       This flag is independent of the enabled flag.
    */
    public void setCleared(boolean state) {
        if (cleared != state) {
            boolean oldvalue = cleared;
            cleared = state;

            // A cleared button shows neither text nor icon, but the stored item is kept.
            if (cleared) {
                toggleButton.setText("");
                toggleButton.setIcon(null);
                toggleButton.setBackground(CheckBoxSpec.DEFAULT_COLOR);

                if (CellSpec.mode != 0) {
                    toggleButton.setBackground(defaultBackground);
                }
            } else {
                // Only the background is restored here; text and icon are set again by the next
                // value change.
                toggleButton.setBackground(defaultBackground);
            }

            fireClearedChanged(oldvalue, cleared);
        }
    }

    /**
       Gets the ToggleButton component associated with this tab.
    */
    public JComponent getButton() {
        return toggleButton;
    }

    /**
       Sets the new selected option
       @param item IconUrlPair selected.
    */
    void setItem(IconUrlPair item) {
        // The text is saved first so that a vetoed change can put the button back as it was.
        IconUrlPair old = this.item;
        String tmp = toggleButton.getText();

        // Objects.differs treats two nulls as equal, so setting the current item again does
        // nothing.
        if (Objects.differs(old, item)) {
            if (notifying) {
                try {
                    // Listeners may veto. A veto leaves the item unchanged, puts the old icon and
                    // text back, and fires no value change.
                    fireVetoableValueChange(CONSTRAINT, old, item);
                } catch (PropertyVetoException ex) {
                    toggleButton.setIcon(scaleIcon(old.getIcon()));
                    toggleButton.setText(tmp);

                    return;
                }
            }

            // item must be non-null here. An empty pair shows the placeholder text with no icon.
            boolean empty = item.isEmpty();

            if (empty) {
                this.item = item;
                toggleButton.setIcon((Icon) null);
                toggleButton.setText(emptyText);
            }
            if (!empty || (CellSpec.mode != 0)) {
                this.item = item;

                Icon icon = item.getIcon();

                // Icons are scaled to 24 pixels high before display.
                toggleButton.setIcon((icon == null) ? null : scaleIcon(icon));

                URL url = item.getUrl();

                if (url != null) {
                    toggleButton.setText(url.toString());

                    if (CellSpec.mode != 0) {
                        toggleButton.setText("");
                    }
                } else {
                    toggleButton.setText("");
                }
            }

            // Fired only after the button already shows the new item.
            if (notifying) {
                fireValueChanged(old, item);
            }
        }
    }

    /**
       Clears the selected option
    */
    void clearItem() {
        // Works like setItem with null as the new value, and does nothing when the item is already
        // null.
        IconUrlPair old = this.item;
        String tmp = toggleButton.getText();

        if (Objects.differs(old, null)) {
            if (notifying) {
                try {
                    fireVetoableValueChange(CONSTRAINT, old, null);
                } catch (PropertyVetoException ex) {
                    toggleButton.setIcon(scaleIcon(old.getIcon()));
                    toggleButton.setText(tmp);

                    return;
                }
            }

            this.item = null;
            toggleButton.setIcon((Icon) null);
            toggleButton.setText(emptyText);

            if (notifying) {
                fireValueChanged(old, null);
            }
        }
    }

    /**
     * A pick from the menu also lifts the cleared state, hides the menu and releases the toggle.
     */
    void chooseItem(JPopupMenu menu, Object value) {
        setValue(value);
        setCleared(false);
        menu.setVisible(false);
        toggleButton.setSelected(false);
    }

    public void onOptionSelected(JPopupMenu menu, Object value) {
        chooseItem(menu, value);
    }

    /**
     * Only the toggle is released; the value stays as it was.
     */
    public void onCancelled() {
        toggleButton.setSelected(false);
    }

    /**
     * Static hook that lets IconOptionListener reach the private showPopup.
     */
    static void showPopupFor(IconOptionItem item, OptionHost ctx) {
        item.showPopup(ctx);
    }
}
