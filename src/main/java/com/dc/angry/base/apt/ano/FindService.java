package com.dc.angry.base.apt.ano;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the dispatcher fills with the service of the field's type, registered under
 * extra. The generated Provider$ class carries the matching ServiceFindingMetadata.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FindService {
    String extra() default "";
}
