package com.lanlano.buffer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The host store's transaction action for BgSync: when the store runs it, every mark (the host's
 * list writers, each an action itself) runs in order inside the same transaction. A failing writer
 * throws its own exception, so the store rolls the whole transaction back.
 */
public final class MarkHandler implements InvocationHandler {
    public final List<Object> marks;
    public final Method execute;

    public MarkHandler(List<Object> marks, Method execute) {
        this.marks = marks;
        this.execute = execute;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.equals(execute)) {
            try {
                for (Object mark : marks) execute.invoke(mark, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return null;
        }
        switch (method.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "MarkHandler" + marks;
            default: return null;
        }
    }
}
