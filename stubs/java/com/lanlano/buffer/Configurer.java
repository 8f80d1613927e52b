// Stands in for a library's configuration callback that sets something on the object it is given.
package com.lanlano.buffer;

public interface Configurer {
    void configure(Object target);
}
