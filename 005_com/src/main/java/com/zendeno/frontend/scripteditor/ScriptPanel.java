/*
 * A concrete script panel that stores the three providers passed to it and returns them from
 * AbstractScriptPanel's abstract getters. It builds its components immediately unless a subclass
 * asks it to wait.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.compiler.JdkMode;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.classpath.ScriptConfig;

public class ScriptPanel<C extends ScriptConfig> extends AbstractScriptPanel<C>
{
	private SettingsHolder<JdkInfo> sourceProvider;
	private EnumSelector<JdkMode> compilerProvider;
	private ClassPathSource scriptSupport;
	
    public ScriptPanel(SettingsHolder<JdkInfo> sourceProvider,
                EnumSelector<JdkMode> compilerProvider, ClassPathSource scriptSupport)
	{
        this(sourceProvider, compilerProvider, scriptSupport, true);
	}

    /**
     * Subclasses pass false so that they can assign their own fields before initialize runs.
     * createComponents reads the providers and, in subclasses, fields such as the checkbox label.
     */
    protected ScriptPanel(SettingsHolder<JdkInfo> sourceProvider,
            EnumSelector<JdkMode> compilerProvider, ClassPathSource scriptSupport, boolean initialize)
    {
        this.sourceProvider = sourceProvider;
        this.compilerProvider = compilerProvider;
        this.scriptSupport = scriptSupport;
        // The fields are assigned above this check because initialize calls getSourceProvider and
        // the other getters while building the editor controller.
        if (initialize)
            initialize();
    }

    @Override
    public SettingsHolder<JdkInfo> getSourceProvider()
    {
        return sourceProvider;
    }

    @Override
    public EnumSelector<JdkMode> getClasspathProvider()
    {
        return compilerProvider;
    }

    @Override
    public ClassPathSource getScriptSupport()
    {
        return scriptSupport;
    }


}
