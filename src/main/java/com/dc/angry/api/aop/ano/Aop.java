package com.dc.angry.api.aop.ano;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the IInvokeHandler that runs before and after a call of the annotated service method made
 * through the cross service. The handler is named by its full class name, so api needs no
 * dependency on the module that holds it; a name that does not resolve is skipped.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Aop {
    /**
     * Full class name of an IInvokeHandler with a no-argument constructor.
     */
    String useString();
}
