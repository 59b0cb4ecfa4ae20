/*
 * Method list for the complexity settings dialog, whose entries are ComplexityMethod objects and
 * whose detail panel is a ComplexityScriptPanel for editing an entry's script. createSignature
 * returns createMethod, so each new entry the base class creates through it is a ComplexityMethod.
 */
package com.zendeno.frontend.complexity;

import com.zendeno.viewfilter.method.ComplexityMethod;
import com.zendeno.viewfilter.method.MethodSignature;
import com.zendeno.frontend.settings.panels.methods.MethodConfigPanelBase;
import com.zendeno.frontend.settings.panels.methods.MethodListPanelBase;
import com.zendeno.frontend.settings.panels.methods.MethodSource;

public class ConfiguredMethodsPanel extends MethodConfigPanelBase
{
    public ConfiguredMethodsPanel(MethodSource methodSelector, ComplexityConfigDialog dialog) {
        super(methodSelector, dialog, null);
    }
    
    protected ComplexityMethod createMethod() {
        return new ComplexityMethod();
    }

    @Override
    protected MethodListPanelBase<ComplexityMethod> createListPanel() {
        return new ComplexityScriptPanel(this);
    }

    @Override
    protected MethodSignature createSignature() {
        return createMethod();
    }
}
