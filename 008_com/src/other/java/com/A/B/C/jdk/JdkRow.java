package com.A.B.C.jdk;

import com.jidesoft.validation.ValidationResult;
import com.zaldevex.editor.model.JdkInfo;
import com.sylanex.widgets.grid.FieldEditorModel;
import com.sylanex.widgets.grid.ValidationContext;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Table row model for a single JDK.
 */
public class JdkRow<C extends JdkInfo> extends FieldEditorModel<JdkField>
{

    /**
     * Creates a JdkRow.
     * @param jdk the JDK
     * @param owner the owning table panel
     */
    public JdkRow(C jdk, JdkTablePanel<C> owner)
    {
    	_jdk = jdk;
        _owner = owner;
    }
    
    /**
     * @return the JDK
     */
    public C getJdk()
    {
    	return _jdk;
    }
    
    /**
     * Validates the entered value.
     * @param oldValue the old value
     * @param newValue the new value
     * @param field the field name
     * @param context the validation context
     * @return the validation result
     */
    protected ValidationResult validate(Object oldValue, Object newValue, 
    		JdkField field, ValidationContext context)
    {
    	// trim the new value
    	String trimmed = ((String)newValue).trim();
    	
    	// Every field's new value is cast to String. Fields without a case, such as JAVA_VERSION,
    	// always pass.
    	switch (field)
    	{
	    	case JAVA_HOME:
	    		
	    		if (trimmed.length() == 0)
	    		{
	    			return new ValidationResult(0, false, 1, "Please enter a home directory of a JDK.");
	    		}
	    		
	    		// A false result from the owner rejects the edit without a message text.
	    		if (!_owner.configureJdk(trimmed, _jdk))
	    			return new ValidationResult(0, false, 0);
	    		
	    		// refresh the row once the edit is finished
	    		SwingUtilities.invokeLater(new Runnable()
	    		{
	    			public void run()
	    			{
	    				_owner.refreshRow(JdkRow.this);
	    			}
	    		});
	    		
	    		break;
	    		
	    	case NAME:
	    		
	    		if (trimmed.length() == 0)
	    		{
	    			return new ValidationResult(0, false, 1, "Please enter a name for this JDK.");
	    		}
	    		
	    		// An unchanged name skips the duplicate check, so a row never collides with
	    		// itself.
	    		if (!newValue.equals(oldValue) && _owner.hasJdkNamed(trimmed))
	    			return new ValidationResult(0, false, 1, "This name already exists.");
	    		
	    		break;
	    		
	    	case JAVADOC_DIRECTORY:
	    		
	    		if (!trimmed.startsWith("http://") && trimmed.length() > 0 &&
	    				!(new File(trimmed, "index.html").exists()))
	    			return new ValidationResult(0, false, 1, "Please enter a valid Javadoc directory or URL for this JDK.");
	    			
	    		break;
	    		
	    	default:
	    }
    	
        return ValidationResult.OK;
	}

	protected Object getValue(JdkField key)
	{
		switch (key)
		{
			case NAME: return _jdk.getName();
	    	case JAVA_HOME: return _jdk.getJavaHome();
	    	case JAVADOC_DIRECTORY: return _jdk.getJavadocDirectory();
	    	case JAVA_VERSION: return _jdk.getJavaVersion();
	    	// JAVA_VERSION can be read but not written; setValue throws for it.
	    	default: throw new RuntimeException(key.toString());
		}
	}

	protected void setValue(Object value, JdkField key)
	{
		switch (key)
		{
			case NAME: _jdk.setName((String)value); break;
	    	case JAVA_HOME: _jdk.setJavaHome((String)value); break;
	    	case JAVADOC_DIRECTORY: _jdk.setJavadocDirectory((String)value); break;
	    	default: throw new RuntimeException(key.toString());
		}
	}

	protected Class<JdkField> getEnumType()
	{
		return JdkField.class;
	}

	private JdkTablePanel<C>	_owner;
    private C					_jdk;
}
