// Stand-in for squaremap's xyz.jpenilla.squaremap.api.SquaremapProvider: only what LandWard calls.
package xyz.jpenilla.squaremap.api;

/** Hands out squaremap's API while squaremap is enabled. */
public final class SquaremapProvider {
    private static volatile Squaremap instance;

    private SquaremapProvider() {
    }

    /** Throws IllegalStateException while squaremap is not enabled. */
    public static Squaremap get() {
        Squaremap squaremap = instance;
        if (squaremap == null) throw new IllegalStateException("squaremap is not loaded");
        return squaremap;
    }

    /** Stand-in hook: squaremap enables. */
    public static void enable() {
        if (instance == null) instance = new Squaremap();
    }

    /** Stand-in hook: forgets squaremap and its layers (a new server starts). */
    public static void reset() {
        instance = null;
    }
}
