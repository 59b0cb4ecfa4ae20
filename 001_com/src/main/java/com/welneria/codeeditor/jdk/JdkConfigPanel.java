/*
 * Specializes JdkPanelBase for JdkMode. The mode choices come from JdkMode, and the JDK combo and
 * configure button stay enabled only in JDK mode. A label built from a localized prefix and the
 * given configInfo is docked above the controls.
 */
package com.welneria.codeeditor.jdk;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.config.JdkMode;
import com.welneria.codeeditor.config.EditorHost;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.framework.util.ModificationListener;

import java.awt.Window;

/**
 * Configuration panel components for selecting a mode and JDK.
 * 
 * @param <C> the type of editor configuration
 */
public class JdkConfigPanel<C extends EditorModel> extends JdkPanelBase<C, JdkMode>{
    
    
    private String configInfo;
    
    public JdkConfigPanel(Window owner, EditorHost<C> jdkRegistry, ModeHolder<JdkMode> selectionHolder, 
            ModificationListener modificationListener, String configInfo, String dialogId, String hintText) {
        // Passing false delays initialize until configInfo is set, because the layout step calls
        // getConfigInfo. Initializing inside super would build the label text while configInfo is
        // still null.
        super(owner, jdkRegistry, selectionHolder, modificationListener, dialogId, hintText, false);
                
        this.configInfo = configInfo;
        
        initialize();
    }

    @Override
    protected Class<JdkMode> getEnumClass() {
        return JdkMode.class;
    }
    
    @Override
    protected String getRowConstraints() {
        return "[nogrid]";
    }
    
    @Override
    protected void addModeControls() {
        // isAutoAvailable is false here, so the selector is added with RUNTIME_JRE unless a
        // subclass overrides it.
        getModeSelector().addTo(this, isAutoAvailable() ? JdkMode.AUTO : JdkMode.RUNTIME_JRE, "spanx|");
    }
    
    @Override
    protected String getConfigInfo() {
        return buildConfigInfoText();
    }

    protected JdkMode getJdkMode() {
        return JdkMode.JDK;
    }

    protected boolean isAutoAvailable() {
        return false;
    }

    private String buildConfigInfoText() {
        return EditorMessages.getString("jdk.config.info.label") + " " + configInfo;
    }

    @Override
    protected JdkMode getDefaultMode() {
        return getJdkMode();
    }
}
