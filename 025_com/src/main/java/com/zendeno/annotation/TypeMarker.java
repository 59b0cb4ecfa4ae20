package com.zendeno.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Meta annotation for annotations that mark types.
 */
@Target(ElementType.TYPE)
public @interface TypeMarker
{
}
