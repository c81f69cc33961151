// Stand-in for squaremap's xyz.jpenilla.squaremap.api.Key: only what LandWard calls.
package xyz.jpenilla.squaremap.api;

import java.util.Objects;

/** A key of lowercase letters, digits, dots, dashes and underscores. */
public final class Key {
    private final String key;

    private Key(String key) {
        this.key = key;
    }

    public static Key of(String key) {
        if (!key.matches("[a-z0-9._-]+")) throw new IllegalArgumentException("Invalid key: " + key);
        return new Key(key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key that && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }
}
