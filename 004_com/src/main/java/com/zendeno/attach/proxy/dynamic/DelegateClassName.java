package com.zendeno.attach.proxy.dynamic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @see com.zendeno.attach.proxy.dynamic.ProxyFactory
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.METHOD})
public @interface DelegateClassName {

    /**
     * The FQN of the delegate class.
     */
    String value();

}
