/*
 * Tells ProxyFactory which proxy interface wraps each element of a returned List or Set.
 */
package com.zendeno.attach.proxy.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface CollectionElement {
    Class value();
}
