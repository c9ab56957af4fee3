/*
 * Wraps a reflective Type as a raw class plus one IType per type argument, so generic signatures
 * can be walked recursively. The one-argument from maps a Class, ParameterizedType, type variable,
 * generic array or wildcard to an IType. Anything it cannot name is erased to Object or Object[].
 * The two-argument variants resolve type variables against a context IType whose generic types
 * supply the concrete arguments, and merge builds a synthetic parameterized type from parts.
 */
package com.dc.angry.base.arch;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public interface IType {

    IType[] getGenericTypes();

    Class<?> getRawType();

    boolean isGeneric();

    Type getOriType();

    /**
     * Resolves a type variable by matching its name against the type parameters of typeClz's raw
     * class, then takes typeClz's generic type at the same index. For example, type E with typeClz
     * List<String> matches at index 0 and returns String. typeClz must be non-null unless type is
     * a Class or ParameterizedType. It must also carry one generic type per type parameter, or the
     * index reads past the array.
     */
    static IType from(Type type, IType typeClz) {
        if (type instanceof Class) {
            return from((Class) type);
        } else if (type instanceof ParameterizedType) {
            return from((ParameterizedType) type, typeClz);
        } else {
            IType[] genericTypes = typeClz.getGenericTypes();
            TypeVariable[] typeVariables = typeClz.getRawType().getTypeParameters();
            for (int i = 0; i < typeVariables.length; i++) {
                // The comparison uses toString, which for a TypeVariable is its name; other kinds
                // of type do not normally match and fall through.
                if (typeVariables[i].getName().equals(type.toString())) {
                    return genericTypes[i];
                }
            }
        }
        // Reached when no name matched, for example for a variable declared on a method or on
        // another class; from(type) then erases it.
        return from(type);
    }

    static IType from(Type type) {
        if (type instanceof Class) {
            return from((Class) type);
        } else if (type instanceof ParameterizedType) {
            return from((ParameterizedType) type);
        } else if (type instanceof TypeVariable) {
            return from(Object.class);
        } else if (type instanceof GenericArrayType) {
            return from(Object[].class);
        } else if (type instanceof WildcardType) {
            // A wildcard becomes its upper bound, so ? extends Number gives Number. ? super
            // Integer has the upper bound Object and gives Object.
            Type[] uppers = ((WildcardType) type).getUpperBounds();
            if (uppers.length == 1) {
                return from(uppers[0]);
            }
            return from(Object.class);
        }
        // Any Type implementation outside Class and these four interfaces ends here.
        throw new RuntimeException("Impossible type");
    }

    /**
     * The result is non-generic even for a generic class such as List.class, whose generic types
     * are then empty.
     */
    static IType from(final Class rawType) {
        return new IType() {
            @Override
            public Class<?> getRawType() {
                return rawType;
            }

            @Override
            public IType[] getGenericTypes() {
                return new IType[0];
            }

            @Override
            public Type getOriType() {
                return rawType;
            }

            @Override
            public boolean isGeneric() {
                return false;
            }
        };
    }

    /**
     * Builds a synthetic raw<genericTypes...>. For example, Map with String and Integer gives
     * Map<String,Integer>. The argument count is not checked against raw's parameters, and
     * getGenericTypes returns the varargs array itself.
     */
    static IType merge(Class raw, final IType ... genericTypes) {

        // The arguments are rebuilt from each part's getOriType on every call, and the owner type
        // is null.
        ParameterizedType pType = new ParameterizedType() {

            @Override
            public Type[] getActualTypeArguments() {
                Type[] arguments = new Type[genericTypes.length];
                for (int i = 0; i < genericTypes.length; i++) {
                    arguments[i] = genericTypes[i].getOriType();
                }
                return arguments;
            }

            @Override
            public Type getRawType() {
                return raw;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
        return new IType() {

            @Override
            public Class<?> getRawType() {
                return raw;
            }

            @Override
            public IType[] getGenericTypes() {
                return genericTypes;
            }

            @Override
            public Type getOriType() {
                return pType;
            }

            @Override
            public boolean isGeneric() {
                return true;
            }
        };
    }

    /**
     * Converts each argument recursively without context, so type variables become Object. For
     * Map<String, List<T>> the generic types are String and List of Object, while getOriType still
     * returns the original type with T.
     */
    static IType from(final ParameterizedType parameterizedType) {
        Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
        final IType[] genericTypes = new IType[actualTypeArguments.length];
        for (int i = 0; i < actualTypeArguments.length; i++) {
            Type type = actualTypeArguments[i];
            if (type instanceof Class) {
                genericTypes[i] = from((Class) type);
            } else if (type instanceof ParameterizedType) {
                genericTypes[i] = from((ParameterizedType) type);
            } else {
                genericTypes[i] = from(type);
            }
        }
        return new IType() {
            @Override
            public Class<?> getRawType() {
                return (Class) parameterizedType.getRawType();
            }

            @Override
            public IType[] getGenericTypes() {
                return genericTypes;
            }

            @Override
            public Type getOriType() {
                return parameterizedType;
            }

            @Override
            public boolean isGeneric() {
                return true;
            }
        };
    }

    /**
     * Works like the one-argument version but passes typeClz down, so nested variables resolve
     * too. For Map<K, List<V>> against Foo<String, Integer>, where Foo declares K and V, the
     * generic types become String and List of Integer. getOriType still returns the unresolved
     * type.
     */
    static IType from(final ParameterizedType parameterizedType, IType typeClz) {
        Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
        final IType[] genericTypes = new IType[actualTypeArguments.length];
        for (int i = 0; i < actualTypeArguments.length; i++) {
            Type type = actualTypeArguments[i];
            if (type instanceof Class) {
                genericTypes[i] = from((Class) type);
            } else if (type instanceof ParameterizedType) {
                genericTypes[i] = from((ParameterizedType) type, typeClz);
            } else {
                genericTypes[i] = from(type, typeClz);
            }
        }
        return new IType() {
            @Override
            public Class<?> getRawType() {
                return (Class) parameterizedType.getRawType();
            }

            @Override
            public IType[] getGenericTypes() {
                return genericTypes;
            }

            @Override
            public Type getOriType() {
                return parameterizedType;
            }

            @Override
            public boolean isGeneric() {
                return true;
            }
        };
    }

}
