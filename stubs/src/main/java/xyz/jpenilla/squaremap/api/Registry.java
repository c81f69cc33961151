// Stand-in for squaremap's xyz.jpenilla.squaremap.api.Registry: only what LandWard calls.
package xyz.jpenilla.squaremap.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** Entries by key; a key holds at most one entry. */
public final class Registry<T> {
    private final Map<Key, T> entries = new LinkedHashMap<>();

    /** Throws IllegalArgumentException when the key already holds an entry. */
    public synchronized void register(Key key, T value) {
        if (entries.containsKey(key)) throw new IllegalArgumentException("Entry already registered for key " + key.getKey());
        entries.put(key, value);
    }

    /** Throws IllegalArgumentException when the key holds no entry. */
    public synchronized void unregister(Key key) {
        if (entries.remove(key) == null) throw new IllegalArgumentException("No entry registered for key " + key.getKey());
    }

    public synchronized boolean hasEntry(Key key) {
        return entries.containsKey(key);
    }

    /** Stand-in hook: a copy of the entries in registration order. */
    public synchronized Map<Key, T> entries() {
        return new LinkedHashMap<>(entries);
    }
}
