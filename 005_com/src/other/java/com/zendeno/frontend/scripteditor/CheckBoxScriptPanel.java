/*
 * Extends the script panel with an enable checkbox placed in its own column before the text field.
 * Toggling the checkbox notifies the modified listener, and loadValue and applyTo carry the
 * enabled flag alongside the code. The field and edit button are tied to the checkbox through
 * SwingLafUtils.bindEnabled.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.gui.CheckBoxRow;
import com.welneria.framework.gui.LabelSource;
import com.welneria.framework.gui.PropagationHelper;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.compiler.JdkMode;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.classpath.ConditionalScriptConfig;
import com.zendeno.classpath.ScriptMethod;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class CheckBoxScriptPanel<C extends ConditionalScriptConfig> extends ScriptPanel<C>
{
    public static final String ENABLE_SCRIPT_NAME = "enableScript";
    
	private String label;
	private LabelSource layout;
    private JCheckBox enableCheckBox;
    
	public CheckBoxScriptPanel(String label, LabelSource layout, SettingsHolder<JdkInfo> sourceProvider,
            EnumSelector<JdkMode> compilerProvider, ClassPathSource scriptSupport)
	{
		this(label, layout, sourceProvider, compilerProvider, scriptSupport, true);
	}
	
    /**
     * Passes false to super so that label and layout are assigned before initialize.
     * createComponents reads label to build the checkbox.
     */
    protected CheckBoxScriptPanel(String label, LabelSource layout, SettingsHolder<JdkInfo> sourceProvider,
            EnumSelector<JdkMode> compilerProvider, ClassPathSource scriptSupport, boolean initialize)
    {
        super(sourceProvider, compilerProvider, scriptSupport, false);
        this.label = label;
        this.layout = layout;
        
        if (initialize)
            initialize();
    }

    public JCheckBox getEnableCheckBox()
    {
        return enableCheckBox;
    }
	
    @Override
    protected void createComponents()
    {
        super.createComponents();
        enableCheckBox = new JCheckBox(label);
        enableCheckBox.setName(ENABLE_SCRIPT_NAME);
        PropagationHelper.registerCheckBox(enableCheckBox);
        makeTransparent(enableCheckBox);
    }
    
    @Override
    public Collection<JComponent> getEditComponents()
    {
        return Arrays.asList(getScriptField(), getEditButton(), enableCheckBox);
    }
	
    @Override
	protected void addListeners()
	{
		super.addListeners();
        SwingLafUtils.bindEnabled(getScriptField(), enableCheckBox);
        SwingLafUtils.bindEnabled(getEditButton(), enableCheckBox);
        
		// A checkbox toggle counts as a modification on its own, separate from the edit button
		// path.
		enableCheckBox.addActionListener(e -> notifyModified());
	}
	
	@Override
	public void loadValue(C config, ScriptMethod method)
	{
		super.loadValue(config, method);
		// Unlike the base loadValue, this override needs a non-null config because it reads
		// isEnabled from it.
		enableCheckBox.setSelected(config.isEnabled());
	}
	
	@Override
	public void applyTo(C config)
	{
	    super.applyTo(config);
		config.setEnabled(enableCheckBox.isSelected());
	}
    
    @Override
    protected String getColumnLayout()
    {
        // Yields "[][grow]": the checkbox column is sized to its content and the field column
        // grows.
        return "[]" + super.getColumnLayout();
    }
	
    @Override
    protected void addExtraComponents()
    {
    	super.addExtraComponents();
		// addExtraComponents runs before the field and button panel is added, so the checkbox row
		// lands in the first column.
		add(new CheckBoxRow(enableCheckBox, layout));
    }
	
	public boolean isScriptEnabled()
	{
		return enableCheckBox.isSelected();
	}
}
