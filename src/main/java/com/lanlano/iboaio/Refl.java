/*
 * Caches public no-argument methods by class and name, so repeated reflective lookups become map
 * reads. The outer map holds one inner map per class, and putIfAbsent makes racing threads share
 * the same inner map.
 */
package com.lanlano.iboaio;

/** Reflection cache for hot paths (avoids repeated getMethod lookups). */
public final class Refl {
    private static final java.util.concurrent.ConcurrentHashMap<Class<?>, java.util.concurrent.ConcurrentHashMap<String, java.lang.reflect.Method>> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private Refl() {}

    public static java.lang.reflect.Method findCachedMethod(Class<?> cls, String name) throws NoSuchMethodException {
        java.util.concurrent.ConcurrentHashMap<String, java.lang.reflect.Method> per = CACHE.get(cls);
        if (per == null) {
            per = new java.util.concurrent.ConcurrentHashMap<String, java.lang.reflect.Method>();
            java.util.concurrent.ConcurrentHashMap<String, java.lang.reflect.Method> prev = CACHE.putIfAbsent(cls, per);
            if (prev != null) per = prev;
        }
        java.lang.reflect.Method m = per.get(name);
        if (m == null) {
            // getMethod with no parameter types finds only public zero-argument methods, inherited
            // ones included. NoSuchMethodException propagates and nothing is cached for that name.
            m = cls.getMethod(name);
            per.put(name, m);
        }
        return m;
    }
}
