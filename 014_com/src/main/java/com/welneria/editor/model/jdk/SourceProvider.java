package com.welneria.editor.model.jdk;

/**
 * Holds the JDK mode of a source as an enum value, the way the code editor's settings panels set
 * and read it.
 */
public interface SourceProvider {

    void setEnumValue(Enum value);

    Enum getEnumValue();
}
