/*
 * Button drawn as a command link: a title with a bullet icon, plus either a description or an
 * inline tooltip icon. The content is an inner panel, built lazily on the first reshape,
 * minimum-size or icon request and kept at the button's size. It is installed as the button's
 * icon, so CommandLinkButtonUI paints it through the normal icon path. Builder-style with methods
 * configure the button before that build, and the fixed UI cannot be replaced by later setUI
 * calls.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.TooltipIcon;
import com.welneria.framework.gui.WrappingLabel;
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

public class CommandLinkButton extends JButton
{
    /**
     * Recolors black in the default bullet SVG to a LazyUiManagerColor for the Actions.Green key,
     * and this filter is shared by all buttons.
     */
    public static final FlatSVGIcon.ColorFilter colorFilter = createColorFilter();

    private static FlatSVGIcon.ColorFilter createColorFilter()
    {
        FlatSVGIcon.ColorFilter colorFilter = new FlatSVGIcon.ColorFilter();
        colorFilter.add(Color.BLACK, new LazyUiManagerColor("Actions.Green"));
        return colorFilter;
    }

    private String text;
    private String tooltip;
    private Icon icon;
    private boolean inlineTooltip;
    private boolean flagged;
    private Object value;
    private ComponentGroup container;
    private CommandLinkContent contentPanel;
    /**
     * Set at the end of the constructor, so getIcon does not build content while JButton's
     * constructor runs and this class's fields are still unset.
     */
    private boolean initialized;

    public CommandLinkButton(String text)
    {
        this(text, null);
    }
    
    /**
     * Uses the constant's toString as the title and the constant itself as the value, then names
     * the component after the constant's name.
     */
    public CommandLinkButton(Enum value)
    {
        this(value.toString(), value);
        setName(value.name());
    }
    
    public CommandLinkButton(String text, Object value)
    {
        super();
        setLayout(new MigLayout("insets 0", "[grow]"));
        this.text = text;
        this.value = value;
        setName(text);
        withIcon((Icon)null);

        // Installed through super because this class's own setUI does nothing.
        super.setUI(new CommandLinkButtonUI());

        putClientProperty("migLayout.dynamicAspectRatio", true);

        addAncestorListener(new AncestorListener()
        {
            @Override
            public void ancestorAdded(AncestorEvent event)
            {
            }

            @Override
            public void ancestorRemoved(AncestorEvent event)
            {
                // TooltipIcon.hideAll is called whenever the button is removed from its ancestors.
                TooltipIcon.hideAll();
            }

            @Override
            public void ancestorMoved(AncestorEvent event)
            {
            }
        });
        initialized = true;
    }
    
    // Every child stretches over the full width of the button
    @Override
    protected void addImpl(Component comp, Object constraints, int index)
    {
        super.addImpl(comp, "growx", index);
    }

    public String getTitle()
    {
        return text;
    }
  
    public String getTooltip()
    {
        return tooltip;
    }

    /**
     * The tooltip, the inline flag and the container are read only when the content panel is
     * built, so they must be set before the first layout, sizing or getIcon call. The icon, by
     * contrast, is re-read on every paint.
     */
    public CommandLinkButton withIcon(Icon icon)
    {
        this.icon = icon;
        return this;
    }
    
    public CommandLinkButton withTooltip(String tooltip)
    {
        this.tooltip = tooltip;
        return this;
    }
    
    public CommandLinkButton withInlineTooltip(boolean inlineTooltip)
    {
        this.inlineTooltip = inlineTooltip;
        return this;
    }

    public boolean isInlineTooltip()
    {
        return inlineTooltip;
    }

    public CommandLinkButton withFlagged(boolean flagged)
    {
        this.flagged = flagged;
        return this;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public CommandLinkButton withName(String name)
    {
        setName(name);
        return this;
    }

    public CommandLinkButton withValue(Object value)
    {
        this.value = value;
        return this;
    }

    public Object getValue()
    {
        return value;
    }

    public CommandLinkButton withContainer(ComponentGroup container)
    {
        this.container = container;
        return this;
    }

    /**
     * Ignoring setUI keeps CommandLinkButtonUI in place when the look and feel is updated.
     */
    @Override
    public void setUI(ButtonUI ui)
    {
    }

    @Override
    public void reshape(int x, int y, int w, int h)
    {
        // The content panel is kept at the button's size because its dimensions are the icon's
        // dimensions.
        ensureContentPanel();
        contentPanel.setSize(w, h);
        super.reshape(x, y, w, h);
    }

    /**
     * Built once, added as a child for layout, and set as the button icon so the button UI paints
     * it.
     */
    private void ensureContentPanel()
    {
        if (contentPanel == null)
        {
            contentPanel = new CommandLinkContent();
            add(contentPanel);
            setIcon(contentPanel);
        }
    }

    @Override
    public Dimension getMinimumSize()
    {
        ensureContentPanel();
        Dimension minSize = super.getMinimumSize();
        // Only the title's minimum width counts, so the button can narrow down to the title width,
        // while the height stays the superclass value.
        minSize.width = contentPanel.titleLabel.getMinimumSize().width;
        return minSize;
    }

    @Override
    public Icon getIcon()
    {
        // JButton's constructor may query the icon before this class is initialized, so an empty
        // icon is returned until then.
        if (!initialized)
        {
            return CommonIcons.EMPTY_ICON;
        }
        ensureContentPanel();
        return super.getIcon();
    }
    
    /**
     * One cache shared by all buttons, holding the last loaded bullet and the title height it was
     * loaded for.
     */
    private static int cachedSize = 0;
    private static Icon cachedBullet = null;
    
    // Panel that lays out the button content and is painted as the button icon
    private class CommandLinkContent extends JPanel implements Icon
    {
        private JLabel titleLabel;
        private JLabel iconLabel;
        private WrappingLabel tip;

        private CommandLinkContent()
        {
            // The panel is not double-buffered, not opaque and hidden, so it is drawn only when
            // the button paints it as its icon.
            super(false);
            setOpaque(false);
            setVisible(false);

            // The MigLayout insets are top 16, left 12, bottom 8 and right 12, and 8 pixels
            // separate the bullet column from the growing text column.
            setLayout(new MigLayout("insets 16 12 8 12", "[]8[grow]"));

            titleLabel = (JLabel) AlertLafHelper.makeAlertTitleLabel(new JLabel(text));
            Icon bullet = getBullet();
            String mlConstraint;
            // A bullet shorter than the title font size is centered beside the title with a
            // 3-pixel top gap, and otherwise it is top-aligned and spans every row. For example, a
            // 12-pixel bullet with font size 13 is centered.
            if (bullet.getIconHeight() < titleLabel.getFont().getSize())
            {
                mlConstraint = "aligny center, gaptop 3";
            }
            else
            {
                mlConstraint = "aligny top, spany";
            }
            iconLabel = new JLabel(bullet);
            add(iconLabel, mlConstraint);
            boolean sel = isInlineTooltip();
            // With an inline tooltip the title cell is split so the tooltip icon sits beside the
            // title. Otherwise a description goes on a new row, skipping the bullet column.
            add(titleLabel, sel ? "split" : "");
            
            if (sel)
            {
                TooltipIcon tooltip = new TooltipIcon(CommandLinkButton.this.tooltip);
                this.add(tooltip);
                addTooltip(tooltip, tooltip);
            }
            if (CommandLinkButton.this.tooltip != null && !sel)
            {
                tip = new CommandLinkDescription(CommandLinkButton.this.tooltip);
                add(tip, "newline, skip");
            }
            // When a group is set, the panel registers with it and gains tooltip icons for its
            // descendants that carry tooltip text.
            if (container != null)
            {
                container.add(this);
                addTooltips(this);
            }
        }
        
        // The default bullet is cached and recreated when the title height changes
        private Icon getBullet()
        {
            // Example: a title 17 pixels high on first use loads the SVG at 17, and a later call
            // at 20 reloads it and replaces the cached bullet for every button.
            int iconTextSize = titleLabel.getPreferredSize().height;
            if (icon == null)
            {
                if (cachedSize != iconTextSize)
                {
                    cachedSize = iconTextSize;
                    cachedBullet = IconLoader.loadSvgIcon("command_link_bullet.svg", iconTextSize)
                            .setColorFilter(colorFilter);
                }
                return cachedBullet;
            }
            else
            {
                return icon;
            }
        }

        /**
         * Searches depth-first but stops at the first component that carries tooltip text, so that
         * component's own children are not searched.
         */
        private void addTooltips(JComponent component)
        {
            String toolTip = component.getToolTipText();
            if (toolTip != null)
            {
                addTooltip(component, new TooltipIcon(toolTip));
            }
            else
            {
                for (int i = 0, n = component.getComponentCount(); i < n; i++)
                {
                    Component c = component.getComponent(i);
                    if (c instanceof JComponent)
                    {
                        addTooltips((JComponent) c);
                    }
                }
            }
        }

        private void addTooltip(JComponent component, TooltipIcon tooltip)
        {
            tooltip.attach(CommandLinkButton.this, point -> {
                // The hit test receives points in button coordinates and converts them to the
                // parent's space, because getBounds is relative to the parent.
                point = SwingUtilities.convertPoint(CommandLinkButton.this, point, component.getParent());
                return component.getBounds().contains(point);
            });
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // The bullet is refreshed on every paint, so icon or title-size changes show without
            // rebuilding the panel.
            iconLabel.setIcon(getBullet());
            paint(g);
        }

        @Override
        public int getIconWidth()
        {
            return getWidth();
        }

        @Override
        public int getIconHeight()
        {
            return getHeight();
        }
    }

    @Override
    public String toString()
    {
        return "CommandLinkButton{" +
                "text='" + text + '\'' +
                '}';
    }
}
