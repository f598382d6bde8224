/*
 * Declares a source-only meta-annotation, usable only on annotation types, that carries a
 * character array and an open flag.
 */
package com.ralvevo.naroureader.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.ANNOTATION_TYPE)
public @interface CharDef {
    char[] value() default {};
    boolean open() default false;
}
