/*
 * Converts between text and JMX ObjectName. Parsing uses the ObjectName constructor and formatting
 * uses toString, in a stateless singleton. A malformed name is rethrown as
 * IllegalArgumentException.
 */
package com.zendeno.frontend.mbean.converter;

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

    protected ObjectName parse(String string) {
        try {
            // "java.lang:type=Memory" parses, but text without a domain separator or key
            // properties throws MalformedObjectNameException, which is wrapped below.
            return new ObjectName(string);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected String format(ObjectName objectName) {
        return objectName.toString();
    }

    protected Object doBackward(Object o) {
        return format((ObjectName) o);
    }

    protected Object doForward(Object o) {
        return parse((String) o);
    }
}
