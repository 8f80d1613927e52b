// Realm stand-in: RealmConfiguration (obfuscated io.realm.k0 in the host). Names one in-memory store;
// configurations with the same name share it.
package io.realm;

public final class k0 {
    final String name;

    public k0(String name) {
        this.name = name;
    }
}
