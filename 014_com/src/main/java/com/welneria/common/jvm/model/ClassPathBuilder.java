package com.welneria.common.jvm.model;

/**
 * A JDK entry whose Java home and JRE flag make up a class path.
 */
public interface ClassPathBuilder {
    String getJavaHome();

    void setJavaHome(String javaHome);

    boolean isJreOnly();

    void setJreOnly(boolean jreOnly);

    ClassPathBuilder asClassPathBuilder();
}
