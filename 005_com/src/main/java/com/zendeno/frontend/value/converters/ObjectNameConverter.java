/*
 * Singleton Guava converter between text and a JMX ObjectName, parsed with the ObjectName
 * constructor and formatted with toString.
 */
package com.zendeno.frontend.value.converters;

import com.google.common.base.Converter;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ObjectNameConverter extends Converter<String, ObjectName> {
    private static final ObjectNameConverter INSTANCE = new ObjectNameConverter();

    public static ObjectNameConverter getInstance() {
        return INSTANCE;
    }

    private ObjectNameConverter() {
    }

    protected ObjectName parse(String s) {
        try {
            // A malformed name, such as one with no colon between domain and key properties,
            // raises MalformedObjectNameException. It is rethrown unchecked as
            // IllegalArgumentException to fit the Converter methods.
            return new ObjectName(s);
        }
        catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected String format(ObjectName objectName) {
        return objectName.toString();
    }

    protected String doBackward(ObjectName o) {
        return format(o);
    }

    protected ObjectName doForward(String o) {
        return parse(o);
    }
}
