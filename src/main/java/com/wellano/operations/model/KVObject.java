/*
 * A generic mutable holder for one key and one value, built with either constructor or the static
 * factory and changed in place through its setters. Equality and hashing depend on the key alone.
 */
package com.wellano.operations.model;

/**
 * 可变对象
 */

public class KVObject<_Key, _Value> {

    public KVObject() {

    }

    /**
     * 用key和value构造出可变对象的实例对象
     * @param key
     * @param value
     */
    public KVObject(_Key key, _Value value) {
        this.key = key;
        this.value = value;
    }

    private _Key key;
    private _Value value;

    public _Key getKey() {
        return key;
    }

    public void setKey(_Key key) {
        this.key = key;
    }

    public _Value getValue() {
        return value;
    }

    public void setValue(_Value value) {
        this.value = value;
    }

    /**
     * Static factory that returns a new holder made by the two-argument constructor.
     */
    public static <_Key, _Value> KVObject<_Key, _Value> makeMutableObject(_Key key, _Value value) {
        return new KVObject<>(key, value);
    }

    /**
     * Two objects are equal when their keys are; the value is not compared.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof KVObject && java.util.Objects.equals(key, ((KVObject<?, ?>) o).key);
    }

    /**
     * Hashes the key alone to match equals, so two holders with equal keys but different values
     * collide as they must; a null key hashes to 0.
     */
    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(key);
    }
}
