/*
 * Runtime marker naming, by string, the class ReflectiveFactory loads for a parameter's type or
 * for a method's declaring class.
 */
package com.zendeno.attach.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.METHOD})
public @interface ClassNameRef
{
    public String value();
}
