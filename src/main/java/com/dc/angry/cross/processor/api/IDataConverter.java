/*
 * Describes the two-way conversion between Java values and strings for calls that cross to the
 * engine. TypedValue carries each value together with its IType and a PassType hint. toString
 * renders a TypedValue, and toValue parses a string back into an object of the given type.
 */
package com.dc.angry.cross.processor.api;

import com.dc.angry.base.arch.IType;

public interface IDataConverter {

    enum PassType {
        AUTO,
        REFERENCE,
        BEAN
    }

    interface ITransformer<I, O> {
        O transform(I i);
    }

    class TypedValue {
        public Object obj;
        public IType type;
        /**
         * Only the three-argument constructor changes this, so the other two constructors always
         * leave the hint at AUTO.
         */
        public PassType passType = PassType.AUTO;

        public TypedValue(IType type, Object obj) {
            this.obj = obj;
            this.type = type;
        }

        public TypedValue(Class<?> type, Object obj) {
            this.obj = obj;
            this.type = IType.from(type);
        }

        public TypedValue(Class<?> type, Object obj, PassType passType) {
            this.obj = obj;
            this.type = IType.from(type);
            this.passType = passType;
        }
    }

    String toString(TypedValue typedValue);

    Object toValue(IType type, String str);

}
