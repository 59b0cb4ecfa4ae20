/*
 * Base class of the pages in the session settings tree. Each page is a PropertySheet and tree leaf
 * bound to a SettingsContext, reading the session configuration and class path from it and
 * reporting changes back to it. Modifiability comes from the host's canCopySettings: onDeactivate
 * locks an unmodifiable page, and canClose either validates a modifiable page or unlocks an
 * unmodifiable one. Pages are Scrollable and by default wrapped in a CustomScrollPane, which
 * getComponent returns. installLinkHandler lets HTML text navigate to another page or probe
 * category.
 */
package com.zendeno.frontend.dialogs;

import com.welneria.framework.gui.CustomScrollPane;
import com.welneria.framework.gui.EditLock;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.PropertySheet;
import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.gui.WindowHost;
import com.welneria.framework.gui.tree.TreeItem;
import com.zendeno.config.ClassPathProvider;
import com.zendeno.config.ProbeCategory;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.DialogUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.event.HyperlinkEvent;

public abstract class SettingsPanel extends PropertySheet implements TreeItem, ClassPathProvider, Scrollable
{
    protected static final int gapX = SizeConstants.GAP_X;
    protected static final int gapY = SizeConstants.GAP_Y;

    private SettingsContext host;
    /**
     * Bound to this panel; locked when an unmodifiable page is deactivated and unlocked in
     * commitChanges.
     */
    private EditLock lockManager = new EditLock(this);
    private CustomScrollPane scrollPane;

    public SettingsPanel(SettingsContext host2)
    {
        super(host2);
        host = host2;

        // usesScrollPane runs from the constructor, so an override must not rely on subclass
        // fields. With the default false, the panel is wrapped in a borderless, transparent scroll
        // pane with no horizontal scrolling. A subclass returning true leaves scrollPane null, and
        // getComponent returns the panel itself.
        if (!usesScrollPane())
        {
            scrollPane = new CustomScrollPane(this);
            scrollPane.setBorder(null);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setOpaque(false);
        }
    }

    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return 10;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return 100;
    }

    /**
     * Width follows the viewport and the horizontal bar is never shown, so content is laid out to
     * the visible width. Height is not tracked, so tall pages scroll vertically.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        return true;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    protected boolean usesScrollPane()
    {
        return false;
    }

    public SettingsContext getHost()
    {
        return host;
    }

    protected SessionConfig getSessionConf2()
    {
        return host.getSessionConf();
    }

    public List<String> getClassPathEntries()
    {
        return host.getIgnoredClassNames();
    }

    public void setIgnoredClassNames(List<String> classNames)
    {
        host.setIgnoredClassNames(classNames);
    }

    public WindowHost getDialog()
    {
        return getHost().asWindowHost();
    }

    public void onActivate()
    {
        super.onActivate();
    }

    protected void markChanged()
    {
        // Only raises the host's flag; the host resets it each time the dialog is shown.
        host.setSettingsChanged(true);
    }

    public void onDeactivate()
    {
        super.onDeactivate();

        if (!isModifiable())
        {
            lockManager.lock();
        }
    }

    /**
     * Modifiable pages must pass validateSettings. Unmodifiable pages only run commitChanges,
     * which releases the edit lock and by default accepts closing.
     */
    public final boolean canClose()
    {
        if (isModifiable())
        {
            return validateSettings();
        }
        return commitChanges();
    }

    protected abstract boolean validateSettings();

    protected boolean commitChanges()
    {
        lockManager.unlock();
        return true;
    }

    public boolean isModifiable()
    {
        return host.canCopySettings();
    }

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public Collection<? extends TreeItem> getChildren()
    {
        // Pages are tree leaves: they have no children and are not expandable.
        return null;
    }

    public Icon getIcon(boolean p0)
    {
        return null;
    }

    public JComponent getComponent()
    {
        return (scrollPane != null) ? scrollPane : this;
    }

    public void revalidateLayout()
    {
        revalidate();
    }

    public boolean isExpandable()
    {
        return false;
    }

    public void onSelected()
    {
    }

    public boolean isHiddenInTree()
    {
        return false;
    }

    public void onDetached()
    {
    }

    // Link descriptions name either a probe category or a settings page class
    protected final HtmlTextPane installLinkHandler(HtmlTextPane dextPane)
    {
        // Only activation is handled, not hover. The description is first compared with
        // ProbeCategory constant names, then tried as a fully qualified SettingsPanel subclass
        // name; anything else is ignored.
        dextPane.addHyperlinkListener(event ->
        {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            {
                String target = event.getDescription();
                for (ProbeCategory category : ProbeCategory.values())
                {
                    if (category.name().equals(target))
                    {
                        getHost().selectSettingsSection(category);
                        return;
                    }
                }
                Class<? extends SettingsPanel> clazz = findPageClass(target);
                if (clazz != null)
                {
                    getHost().selectPage(clazz);
                }
            }
        });
        return dextPane;
    }

    private Class<? extends SettingsPanel> findPageClass(String target)
    {
        try
        {
            // Class.forName loads and initializes the class. A name that cannot be found, or that
            // is not a SettingsPanel subclass, yields null.
            Class<?> aClass = Class.forName(target);
            if (!SettingsPanel.class.isAssignableFrom(aClass))
            {
                return null;
            }
            return (Class<? extends SettingsPanel>) aClass;
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Shows a warning and returns false when the page is unmodifiable, so an action can return
     * early after calling it.
     */
    protected boolean checkModifiable()
    {
        if (!isModifiable())
        {
            DialogUtil.showMessage(getDialog(), "Settings are not modifiable",
                    "The session settings are not modifiable, so this action cannot be performed.", 2);
            return false;
        }
        return true;
    }

    public interface PanelActivationListener
    {
        void activated(SettingsPanel component);
    }
}
