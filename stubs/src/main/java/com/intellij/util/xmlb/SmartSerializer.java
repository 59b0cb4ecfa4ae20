// Stand-in for the IDE's reflective XML settings serializer, which only the IntelliJ IDEA host supplies.
package com.intellij.util.xmlb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jdom.Element;

public class SmartSerializer {
    public void readExternal(Object bean, Element element) {
        for (Object child : element.getChildren("option")) {
            Element option = (Element) child;
            Field field = findField(bean.getClass(), option.getAttributeValue("name"));
            if (field != null) {
                try {
                    field.set(bean, parse(field, option.getAttributeValue("value")));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void writeExternal(Object bean, Element element) {
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type.isPrimitive() || type == String.class || type.isEnum()) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(bean);
                        if (value != null) {
                            element.addContent(new Element("option").setAttribute("name", field.getName())
                                    .setAttribute("value", value instanceof Enum<?> e ? e.name() : value.toString()));
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private static Field findField(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(Field field, String value) {
        Class<?> type = field.getType();
        if (type == boolean.class) return Boolean.parseBoolean(value);
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type.isEnum()) return Enum.valueOf((Class) type, value);
        return value;
    }
}
