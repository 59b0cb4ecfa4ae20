package com.zendeno.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Meta annotation for annotations that tag types.
 */
@Target(ElementType.TYPE)
public @interface TypeTag
{
}
