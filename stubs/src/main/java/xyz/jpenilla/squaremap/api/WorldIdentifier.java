// Stand-in for squaremap's xyz.jpenilla.squaremap.api.WorldIdentifier: only what LandWard calls.
package xyz.jpenilla.squaremap.api;

/** A world's namespaced key, such as {@code minecraft:overworld}. */
public record WorldIdentifier(String namespace, String value) {
    public static WorldIdentifier create(String namespace, String value) {
        return new WorldIdentifier(namespace, value);
    }

    public String asString() {
        return namespace + ":" + value;
    }
}
