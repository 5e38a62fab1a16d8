/*
 * Lets EL bracket lookups call a subclass's get, while every other Map method, including reads
 * such as size and keySet, throws an UnsupportedOperationException built by one shared helper.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.jsp.el;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map for EL expressions such as <code>${helper.map['key']}</code>: subclasses
 * answer {@link #get(Object)}; every other operation is unsupported.
 */
public abstract class AbstractSupportNothingMap implements Map<Object, Object> {

    /**
     * Builds a new exception on each call so that every stack trace points at the method actually
     * invoked; callers throw what it returns.
     */
    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Only get is supported");
    }

    /**
     * The key is typed Object, so a subclass must handle any key type it is given, null included.
     */
    public abstract Object get(Object key);

    public int size() {
        throw unsupported();
    }

    public boolean isEmpty() {
        throw unsupported();
    }

    public boolean containsKey(Object key) {
        throw unsupported();
    }

    public boolean containsValue(Object value) {
        throw unsupported();
    }

    public Object put(Object key, Object value) {
        throw unsupported();
    }

    public Object remove(Object key) {
        throw unsupported();
    }

    public void putAll(Map<? extends Object, ? extends Object> map) {
        throw unsupported();
    }

    public void clear() {
        throw unsupported();
    }

    public Set<Object> keySet() {
        throw unsupported();
    }

    public Collection<Object> values() {
        throw unsupported();
    }

    public Set<Map.Entry<Object, Object>> entrySet() {
        throw unsupported();
    }
}
