/*
 * Marks a method whose return value is converted as the class its value resolves to at call time
 * from the call's arguments.
 */
package com.dc.angry.cross.ano;

import com.dc.angry.base.global.ExternalApiMapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ReturnReference {
    String value();

    class TypeResolver {
        @SuppressWarnings("unchecked")
        public static Class<?> resolveReturnClass(ReturnReference ano, Object[] params) throws ClassNotFoundException {
            // The literal {export=$1} maps the first argument through ExternalApiMapper; any other
            // value is a format pattern, e.g. com.x.%s with argument Foo loads com.x.Foo.
            if ("{export=$1}".equals(ano.value())) {
                return ExternalApiMapper.get((String) params[0]);
            } else {
                return Class.forName(String.format(ano.value(), params));
            }
        }
    }
}
