/*
 * Parses a list typed into the editor into an array of the type's boxed class. splitValues breaks
 * up the text, each piece is trimmed (except for characters) and then converted. validate()
 * reports the first bad element, while getValues() and parseValue() swallow that error and return
 * null. History is stored under a separate node.
 */
package com.zendeno.frontend.filter.range.value;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.filter.range.FilterType;

import java.lang.reflect.Array;

/**
 * Editor for arrays of primitive values of the same type.
 */
public class ArrayValueEditor extends ValueEditor<Object[]> {
    public ArrayValueEditor(FilterType valueType) {
        super(valueType);
    }

    public Object[] getValues() {
        try {
            return parseValues();
        }
        catch (ValidationException e) {
            return null;
        }
    }
    
    @Override
    public void validate() throws ValidationException {
        parseValues();
    }

    private Object[] parseValues() throws ValidationException {
        FilterType type = getType();
        String[] args = type.splitValues(getText());
        // Only empty CHARACTER text reaches this case. For other types, empty text becomes one
        // empty element that fails in parseElement.
        if (args.length == 0)
            throw new ValidationException(type.getEntryPrompt() + ".", getComponent());
        
        // The array's runtime type follows the value class, for example Integer[] for INTEGER.
        Object[] result = (Object[]) Array.newInstance(type.getValueClass(), args.length);
        for (int i = 0; i < args.length; i++) {
            String element = args[i];
            // Characters are kept untrimmed so that a space counts as a value.
            if (type != FilterType.CHARACTER)
                element = element.trim();
            result[i] = parseElement(element);
        }
        
        return result;
    }
    
    private Object parseElement(String element) throws ValidationException {
        FilterType type = getType();
        try {
            switch (type) {
                // Boolean.valueOf never throws. Any text other than a case-insensitive "true"
                // becomes false, so "yes" gives false.
                case BOOLEAN:
                    return Boolean.valueOf(element);
                
                case BYTE:
                    return Byte.valueOf(element);
                
                case CHARACTER:
                    if (element.length() > 1)
                        throw new NumberFormatException();
                    return Character.valueOf(element.charAt(0));
                
                case DOUBLE:
                    return Double.valueOf(element);
                
                case FLOAT:
                    return Float.valueOf(element);
                
                case INTEGER:
                    return Integer.valueOf(element);
                
                case LONG:
                    return Long.valueOf(element);
                
                case SHORT:
                    return Short.valueOf(element);
                
                default:
                    // OBJECT and SCRIPT land here. The RuntimeException is not a
                    // NumberFormatException, so it escapes validate().
                    throw new RuntimeException(type.toString());
            }
        }
        catch (NumberFormatException e) {
            throw new ValidationException(FrontendMessages.getMessage("0.is.not.a.valid.1.value.alert", element, type), getComponent());
        }
    }
    
    @Override
    protected Object getDefaultValue() {
        return null;
    }
    
    /**
     * Appending "Array" keeps list history apart from the single-value editor of the same type.
     * This is called from the base constructor.
     */
    @Override
    protected String getHistoryNode() {
        return super.getHistoryNode() + "Array";
    }

    @Override
    public Object[] parseValue() {
        return getValues();
    }
}
