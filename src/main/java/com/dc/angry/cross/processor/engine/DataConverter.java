/*
 * Converts values between Java objects and the strings the engine exchanges. Two lookup tables,
 * filled in the instance initializer and keyed by exact raw class, cover booleans, numbers,
 * characters, strings, List and Map. Other types go through fastjson: as plain beans, or for
 * interfaces as reference ids going out and registered EngineProxy objects coming in. Outgoing
 * references are created through the CrossProcessor singleton, so a converted interface value
 * remains in the reference map until unRef removes its id.
 */
package com.dc.angry.cross.processor.engine;

import com.alibaba.fastjson.JSON;
import com.dc.angry.base.arch.IType;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.bean.NativeRefObject;
import com.dc.angry.cross.proxy.EngineProxy;
import com.dc.angry.cross.proxy.ProxyRegistry;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据转化 | Json序列化 | 对象转化为引用
 */

class DataConverter implements IDataConverter {

    /**
     * Keyed by both boxed and primitive classes, since the raw type of a declared parameter or
     * return may be either.
     */
    private Map<Type, Serializer<?>> stringifiers = new HashMap<>();
    private Map<Type, Deserializer<?>> parsers = new HashMap<>();

    ///< serialize ///
    private interface Serializer<T> {
        String toString(T obj);
    }

    ///< 反序列化
    private interface Deserializer<O> {
        O toObject(IType t, String jsonStr);
    }

    {
        Serializer<Boolean> booleanSerializer = String::valueOf;
        Serializer<Character> charSerializer = (o) -> charToString(o);
        stringifiers.put(Boolean.class, booleanSerializer);
        stringifiers.put(boolean.class, booleanSerializer);
        stringifiers.put(Byte.class, String::valueOf);
        stringifiers.put(byte.class, String::valueOf);
        stringifiers.put(Short.class, String::valueOf);
        stringifiers.put(short.class, String::valueOf);
        stringifiers.put(Integer.class, String::valueOf);
        stringifiers.put(int.class, String::valueOf);
        stringifiers.put(Long.class, String::valueOf);
        stringifiers.put(long.class, String::valueOf);
        stringifiers.put(Float.class, String::valueOf);
        stringifiers.put(float.class, String::valueOf);
        stringifiers.put(Double.class, String::valueOf);
        stringifiers.put(double.class, String::valueOf);
        stringifiers.put(BigInteger.class, String::valueOf);
        stringifiers.put(BigDecimal.class, String::valueOf);
        stringifiers.put(String.class, String::valueOf);
        stringifiers.put(Character.class, charSerializer);
        stringifiers.put(char.class, charSerializer);
        // List and Map match only those exact interfaces; a declared ArrayList misses the table
        // and is later handled as a bean, which fastjson serializes the same way.
        stringifiers.put(List.class, JSON::toJSONString);
        stringifiers.put(Map.class, JSON::toJSONString);

        Deserializer<Boolean> booleanParser = DataConverter::parseBoolean;
        Deserializer<Character> charParser = (t, c) -> parseChar(t, c);
        parsers.put(Boolean.class, booleanParser);
        parsers.put(boolean.class, booleanParser);
        // Number parsers call valueOf or the constructor, so malformed or out-of-range text, such
        // as 300 for a byte, throws NumberFormatException.
        parsers.put(Byte.class, numberParserOf(Byte::valueOf));
        parsers.put(byte.class, numberParserOf(Byte::valueOf));
        parsers.put(Short.class, numberParserOf(Short::valueOf));
        parsers.put(short.class, numberParserOf(Short::valueOf));
        parsers.put(Integer.class, numberParserOf(Integer::valueOf));
        parsers.put(int.class, numberParserOf(Integer::valueOf));
        parsers.put(Long.class, numberParserOf(Long::valueOf));
        parsers.put(long.class, numberParserOf(Long::valueOf));
        parsers.put(Float.class, numberParserOf(Float::valueOf));
        parsers.put(float.class, numberParserOf(Float::valueOf));
        parsers.put(Double.class, numberParserOf(Double::valueOf));
        parsers.put(double.class, numberParserOf(Double::valueOf));
        parsers.put(BigInteger.class, numberParserOf(BigInteger::new));
        parsers.put(BigDecimal.class, numberParserOf(BigDecimal::new));
        parsers.put(String.class, (t, c) -> c);
        parsers.put(List.class, DataConverter::parseList);
        parsers.put(Map.class, DataConverter::parseMap);
        parsers.put(Character.class, charParser);
        parsers.put(char.class, charParser);
    }

    /**
     * Sends the character as its decimal code, e.g. 'A' becomes 65.
     */
    private static String charToString(Character o) {
        return String.valueOf((int) o.charValue());
    }

    private static Boolean parseBoolean(IType type, String c) {
        // Any text other than true in any letter case, e.g. 1 or yes, becomes false.
        return c.equalsIgnoreCase("true");
    }

    private static Character parseChar(IType type, String c) {
        try {
            // Reverses charToString, so 65 becomes 'A'; non-numeric text falls back to the digit
            // character '0', not code zero.
            return (char) Integer.parseInt(c);
        } catch (Exception e) {
            return '0';
        }
    }

    private static Object parseList(IType t, String c) {
        return JSON.parseObject(c, t.getOriType());
    }

    private static Object parseMap(IType t, String c) {
        return JSON.parseObject(c, t.getOriType());
    }

    private static <T extends Number> Deserializer<?> numberParserOf(Func1<T, String> func) {
        return (t, c) -> parseNumber(func, t, c);
    }

    @SuppressWarnings("unchecked")
    private static Object parseNumber(Func1 func, IType t, String c) {
        return func.call(c);
    }

    // 对象转化为字符串
    @Override
    public String toString(TypedValue value) {
        // Null objects become a null string whatever their type, and throwables are dumped as text
        // rather than serialized.
        if (value.obj == null) {
            return null;
        } else if (value.obj instanceof Throwable) {
            return DcEx.dump((Throwable) value.obj);
        }
        Object bean;
        // BEAN serializes the object itself, REFERENCE registers it and sends only its id wrapped
        // in NativeRefObject, and AUTO decides by type below.
        switch (value.passType) {
            case BEAN:
                bean = value.obj;
                break;
            case REFERENCE:
                bean = new NativeRefObject(CrossProcessor.instance.ref(value.type, value.obj));
                break;
            case AUTO:
            default:
                @SuppressWarnings("unchecked")
                Serializer<Object> stringifier = (Serializer<Object>) stringifiers.get(value.type.getRawType());
                if (stringifier != null) {
                    return stringifier.toString(value.obj);
                }

                // Values with no table entry that are declared as an interface, including
                // parameterized ones, are passed by reference so the engine can later call back
                // into them by id; other classes are serialized as beans.
                if (isInterface(value.type.getRawType())) {
                    bean = new NativeRefObject(CrossProcessor.instance.ref(value.type, value.obj));
                } else {
                    bean = value.obj;
                }

                break;
        }

        return JSON.toJSONString(bean);
    }

    // 字符串转化为对象
    @Override
    public Object toValue(IType type, String str) {
        Class<?> targetType = type.getRawType();

        // Table types are parsed directly, e.g. "42" for int yields Integer 42.
        if (parsers.containsKey(targetType)) {
            @SuppressWarnings("unchecked")
            Deserializer<Object> parser = (Deserializer<Object>) parsers.get(targetType);
            return parser.toObject(type, str);
        }

        // The JSON is read into the proxy class registered for the interface, then wired to the
        // processor so its calls go back to the engine.
        if (targetType.isInterface()) {
            // 引擎引用, 转化为代理对象
            Type proxy = ProxyRegistry.lookup(targetType);
            // An interface with no registered proxy converts to null rather than failing.
            if (proxy == null) {
                return null;
            }
            EngineProxy p = (EngineProxy) JSON.parseObject(str, proxy);
            p.setCurrentType(type);
            p.setEngineInvoker(CrossProcessor.instance);
            return p;
        } else {
            return JSON.parseObject(str, type.getOriType());
        }
    }

    /**
     * Accepts both a plain class and a parameterized type, checking the latter's raw class.
     */
    private boolean isInterface(Type type) {
        if (type instanceof Class) {
            return ((Class) type).isInterface();
        }
        if (type instanceof ParameterizedType) {
            return ((Class) ((ParameterizedType) type).getRawType()).isInterface();
        }
        return false;
    }

}
