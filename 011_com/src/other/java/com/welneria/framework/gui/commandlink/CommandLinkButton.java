/*
 * Builds a command-link button whose whole face is a hidden inner panel painted as the button's
 * icon. The button stores title, description, split mode, group and value through chainable
 * setters. The inner panel is built lazily on first reshape, minimum-size or icon request, and it
 * reads those fields only once at that point. The icon and any hover tips are registered on the
 * owning button, because the inner panel is never shown as a real child.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.AbstractTextLabel;
import com.welneria.framework.gui.CommandButtonGroup;
import com.welneria.framework.gui.HoverTip;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.ModalSupport;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.util.AlertLafHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ButtonUI;

import net.miginfocom.swing.MigLayout;

public class CommandLinkButton extends JButton {
    /**
     * Replaces black in the bullet SVG with a LazyUiManagerColor for the "Actions.Green" UI key.
     */
    public static final FlatSVGIcon.ColorFilter bulletColorFilter = createBulletColorFilter();

    private static FlatSVGIcon.ColorFilter createBulletColorFilter() {
        var filter = new FlatSVGIcon.ColorFilter();
        filter.add(Color.BLACK, new LazyUiManagerColor("Actions.Green"));
        return filter;
    }

    /**
     * Static cache shared by all buttons. The bullet is rebuilt whenever a title label's height
     * differs from the last cached height. For example, heights of 20 and then 24 cause two
     * builds.
     */
    private static int bulletHeight = 0;
    private static Icon bulletIcon = null;

    /**
     * When null, the shared green bullet is drawn. It is read on every paint, so a change made
     * after the content is built still shows.
     */
    private Icon customIcon;

    private String title;
    private String description;
    private boolean split;
    private boolean defaultSelected;
    private Object value;


    private CommandButtonGroup group;
    /**
     * Created once by ensureContent. Title, description, split and group must be set before that,
     * because later changes are not copied into the panel.
     */
    private CommandLinkContent content;

    // state
    private boolean constructed;

    public CommandLinkButton(String text) {
        this(text, null);
    }

    /**
     * Convenience constructor that auto-populates title and name from an enum constant.
     *
     * @param constant the enum constant
     */
    public CommandLinkButton(Enum<?> constant) {
        // The title comes from toString() and the component name from name(), so the displayed
        // text and the lookup name can differ.
        this(constant.toString(), constant);
        setName(constant.name());
    }

    public CommandLinkButton(String text, Object value) {
        super();
        setLayout(new MigLayout("insets 0", "[grow]"));
        this.title = text;
        this.value = value;
        setName(text);
        setCustomIcon((Icon) null);
        // Goes straight to super.setUI, because this class's own setUI discards every UI.
        super.setUI(new CommandLinkButtonUI());
        putClientProperty("migLayout.dynamicAspectRatio", Boolean.TRUE);

        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {

            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                // Removing the button from a visible hierarchy clears all hover tips, so none stay
                // on screen after a dialog closes.
                HoverTip.clearAll();
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {

            }
        });
        // Until this is set, getIcon returns a blank icon. Any earlier call, such as one from the
        // superclass constructor, therefore cannot build content while title and other fields are
        // still unset.
        constructed = true;
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // Every child gets "growx", whatever constraints the caller passed.
        super.addImpl(comp, "growx", index);
    }


    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Sets a custom icon for this button.
     *
     * @param icon  icon
     * @return this
     */
    public CommandLinkButton setCustomIcon(Icon icon) {
        this.customIcon = icon;
        return this;
    }

    public CommandLinkButton setDescription(String description) {
        this.description = description;
        return this;
    }

    public CommandLinkButton setSplit(boolean split) {
        this.split = split;
        return this;
    }

    public boolean isSplit() {
        return split;
    }

    public CommandLinkButton setDefaultSelected(boolean defaultSelected) {
        this.defaultSelected = defaultSelected;
        return this;
    }

    public boolean isDefaultSelected() {
        return defaultSelected;
    }

    /**
     * Sets the component name of this button.
     * @param name the name to set for this button
     */
    public CommandLinkButton setCommandName(String name) {
        setName(name);
        return this;
    }

    public CommandLinkButton setValue(Object value) {
        this.value = value;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public CommandLinkButton setGroup(CommandButtonGroup group) {
        this.group = group;
        return this;
    }

    /**
     * Ignoring setUI keeps the CommandLinkButtonUI installed by the constructor when the look and
     * feel calls updateUI.
     */
    @Override
    public void setUI(ButtonUI ui) {
        // ignore
    }

    @Override
    public void reshape(int x, int y, int w, int h) {
        ensureContent();
        // The content is sized to the full button, so as an icon it covers the whole face.
        content.setSize(w, h);
        super.reshape(x, y, w, h);
    }

    // lazily creates the content panel, which is also used as the button icon
    private void ensureContent() {
        if (content == null) {
            content = new CommandLinkContent();
            // Adding the panel as a child gives it a parent for layout. Its own setVisible(false)
            // stops it from painting as a child, so it is drawn only through setIcon.
            add(content);
            setIcon(content);
        }
    }

    @Override
    public Dimension getMinimumSize() {
        ensureContent();
        // minimum width is taken from the title label only
        var minSize = super.getMinimumSize();
        // Only the title sets the minimum width, so description text never widens the minimum.
        int w = content.titleLabel.getMinimumSize().width;
        minSize.width = w;
        return minSize;
    }

    @Override
    public Icon getIcon() {
        if (!constructed) {
            return ModalSupport.blankIcon; // not yet fully constructed
        }
        ensureContent();
        return super.getIcon();
    }

    @Override
    public String toString() {
        return "CommandLinkButton{" +
                "text='" + title + "'" +
                "}";
    }

    /**
     * Acts as both a layout container and an Icon whose size is the panel's current size.
     */
    private class CommandLinkContent extends JPanel implements Icon {

        private JLabel titleLabel;
        private JLabel iconLabel;
        private AbstractTextLabel descriptionLabel;
        final CommandLinkButton owner = CommandLinkButton.this;

        private CommandLinkContent() {
            // Passing false to JPanel turns off double buffering.
            super(false);
            setOpaque(false);
            setVisible(false);
            setLayout(new MigLayout("insets 16 12 8 12", "[]8[grow]"));

            titleLabel = AlertLafHelper.makeAlertTitleLabel(new JLabel(title));
            Icon icon = getBulletIcon();
            String constraints;
            // A bullet shorter than the title font is centered with a 3px top gap. For example, 12
            // < 13 centers it. Otherwise it is top-aligned and spans every row.
            if(icon.getIconHeight() < titleLabel.getFont().getSize()) {
                constraints = "aligny center, gaptop 3";
            } else {
                constraints = "aligny top, spany";
            }
            iconLabel = new JLabel(icon);
            add(iconLabel, constraints);

            // In split mode the description is shown only as a hover tip beside the title, and no
            // description label is added.
            boolean split = isSplit();
            add(titleLabel, split ? "split" : "");
            if(split) {
                HoverTip tip = new HoverTip(description);
                add(tip);
                registerHoverArea(tip, tip);
            }

            if(description != null) {
                if(!split) {
                    descriptionLabel = new AlertLabel(description);
                    add(descriptionLabel, "newline, skip");
                }
            }

            if(group != null) {
                group.add(this);
                // After joining the group, every descendant that has a tooltip gets a hover area.
                registerHoverTargets(this);
            }
        }

        private Icon getBulletIcon() {
            int labelHeight = titleLabel.getPreferredSize().height;
            if(owner.customIcon == null) {
                // The bullet is built at the title's preferred height, so it matches the first
                // text line.
                if (bulletHeight != labelHeight) {
                    bulletHeight = labelHeight;
                    bulletIcon = Icons.svgIcon("command_link_bullet.svg", labelHeight).setColorFilter(bulletColorFilter);
                }
                return bulletIcon;
            } else {
                return owner.customIcon;
            }
        }

        private void registerHoverTargets(JComponent component) {
            String tipText = component.getToolTipText();
            if(tipText != null) {
                HoverTip tip = new HoverTip(tipText);
                // A component with a tooltip gets its own tip, and its children are not searched.
                registerHoverArea(component, tip);
            } else {
                // Recurse into child components to find ones with a tooltip
                int count = component.getComponentCount();
                for(int i = 0; i < count; i++) {
                    Component child = component.getComponent(i);
                    if(child instanceof JComponent) {
                        registerHoverTargets((JComponent) child);
                    }
                }
            }
        }

        private void registerHoverArea(JComponent component, HoverTip tip) {
            tip.addArea(owner, e -> {
                // Mouse events arrive in the owner's coordinates. The point is converted into the
                // parent's space because getBounds is measured there.
                Point p = SwingUtilities.convertPoint(owner, e, component.getParent());
                return component.getBounds().contains(p);
            });
        }

        // implements Icon
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // The bullet is fetched again before each paint, so a changed custom icon or title
            // height is picked up.
            iconLabel.setIcon(getBulletIcon());
            paint(g);
        }

        // implements Icon
        @Override
        public int getIconWidth() {
            return getWidth();
        }

        // implements Icon
        @Override
        public int getIconHeight() {
            return getHeight();
        }
    }

}
