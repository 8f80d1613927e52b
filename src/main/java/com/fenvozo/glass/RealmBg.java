package com.fenvozo.glass;

import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the host's playlist store (its Realm, io.realm.d0) off the main thread: open, read the
 * live channels (EPGChannel) through their getters, close.
 */
public final class RealmBg {
  private RealmBg() {
  }

  public static boolean onMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /** The host's default store instance; close it with close(). */
  public static Object open() throws Exception {
    return Class.forName("io.realm.d0").getMethod("G").invoke(null);
  }

  public static void close(Object realm) {
    if (realm == null) return;
    try {
      realm.getClass().getMethod("close").invoke(realm);
    } catch (Throwable ignored) {
    }
  }

  /**
   * One row per live channel, holding the values of the named getters in order (String, or null
   * when the model has no such getter or it fails). Empty on any store failure.
   */
  public static List<Object[]> readChannels(String... getters) {
    List<Object[]> out = new ArrayList<>();
    Object realm = null;
    try {
      realm = open();
      Class<?> model = Class.forName("com.fenvozo.livestore.models.EPGChannel");
      Object query = realm.getClass().getMethod("S", Class.class).invoke(realm, model);
      Collection<?> rows = (Collection<?>) query.getClass().getMethod("d").invoke(query);
      Method[] ms = new Method[getters.length];
      for (int i = 0; i < getters.length; i++) {
        try { ms[i] = model.getMethod(getters[i]); } catch (NoSuchMethodException ignored) { }
      }
      for (Object row : rows) {
        Object[] r = new Object[getters.length];
        for (int i = 0; i < ms.length; i++) {
          Object v = null;
          try { v = ms[i] == null ? null : ms[i].invoke(row); } catch (Throwable ignored) { }
          r[i] = v == null ? null : String.valueOf(v);
        }
        out.add(r);
      }
    } catch (Throwable t) {
      Log.e("RealmBg", "readChannels", t);
    } finally {
      close(realm);
    }
    return out;
  }
}
