/*
 * Defines what a SettingsPanel may ask of its hosting dialog: the attached session, other pages,
 * sources for JDK and call tree settings, the recording type, and the ignored class names. It also
 * covers navigation to a page or probe section, and whether default settings are edited or changes
 * are allowed.
 */
package com.zendeno.frontend.dialogs;

import com.welneria.common.data.source.ItemSource;
import com.welneria.common.data.source.SelectionSource;
import com.welneria.framework.gui.PropertySheetHost;
import com.zendeno.config.ProbeCategory;
import com.zendeno.config.SessionConfigProvider;
import com.zendeno.config.jdk.JdkSource;
import com.zendeno.config.session.JdkSelection;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.dialogs.filters.model.PackageSource;
import com.zendeno.frontend.FrontendContext;

import java.util.List;

public interface SettingsContext extends PropertySheetHost, SessionConfigProvider
{
    FrontendContext getSession();

    <T extends SettingsPanel> T findView(Class<T> clazz);

    ItemSource<JdkSource> getDataSource();

    SelectionSource<JdkSelection> getCallTreeSource();

    MethodCallRecordingType getRecordingConfig();

    List<String> getIgnoredClassNames();

    void setIgnoredClassNames(List<String> classNames);

    PackageSource getActiveFilter();

    void selectPage(Class<? extends SettingsPanel> clazz);

    void selectSettingsSection(ProbeCategory section);

    boolean isDefaultSettings();

    /**
     * SettingsPanel.isModifiable returns this value, so false makes every page unmodifiable.
     */
    boolean canCopySettings();
}
