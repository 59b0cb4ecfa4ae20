/*
 * Runtime marker on a collection-returning interface method, naming the type each returned element
 * is wrapped as.
 */
package com.zendeno.attach.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReturnTypeRef
{
    public Class value();
}
