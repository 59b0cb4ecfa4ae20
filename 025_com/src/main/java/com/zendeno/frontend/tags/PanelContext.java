package com.zendeno.frontend.tags;

import com.welneria.base.model.collections.ElementCollection;
import com.welneria.base.model.collections.ElementList;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.WindowContext;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.definitions.Definition;
import com.zendeno.core.model.ModelItem;

import java.awt.Component;
import java.awt.Container;

/**
 * What a page of the session settings dialog reaches through its host: the session configuration
 * being edited, the dialog that shows the pages and the dialog's modified state.
 */
public interface PanelContext extends WindowContext {

    /**
     * @return the session configuration the pages edit
     */
    SessionConfig getSessionConf();

    /**
     * @return the settings dialog that shows the pages
     */
    BaseDialog getDialog();

    /**
     * @return the context that dialogs opened from a page belong to
     */
    WindowContext getSettings();

    /**
     * Marks the edited settings as changed, or as unchanged after they are saved.
     */
    void setModified(boolean modified);

    /**
     * @return the items of the session's model that editors offer, none by default
     */
    default ElementList<ModelItem> getModelItems() {
        return new ElementList<>();
    }

    /**
     * @return the definitions of the session that probe entries can refer to, none by default
     */
    default ElementCollection<Definition> getDefinitions() {
        return new ElementList<>();
    }

    /**
     * @return the page of the type shown in the settings dialog, this context if it is of the
     * type, or null
     */
    default <T> T getPanel(Class<T> type) {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        BaseDialog dialog = getDialog();
        return dialog == null ? null : findPanel(dialog.getContentPane(), type);
    }

    private static <T> T findPanel(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T panel = findPanel((Container) component, type);
                if (panel != null) {
                    return panel;
                }
            }
        }
        return null;
    }
}
