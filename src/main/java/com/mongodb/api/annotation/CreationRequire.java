/*
 * Marks fields with a runtime-retained annotation that carries no values, so reflection can find
 * it.
 */
package com.mongodb.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CreationRequire {
}
