/*
 * Three permission flags for land members, with all-on and all-off presets and copy-based updates
 * keyed by Permission.
 */
package io.github.jalvito.landward.model;

public record MemberPermissions(boolean build, boolean containers, boolean entities) {

    public static final MemberPermissions FULL = new MemberPermissions(true, true, true);

    public static final MemberPermissions NONE = new MemberPermissions(false, false, false);

    /**
     * Copies the record with one flag replaced, so NONE.with(BUILD, true) yields build only.
     */
    public MemberPermissions with(Permission permission, boolean enabled) {
        return switch (permission) {
            case BUILD -> new MemberPermissions(enabled, containers, entities);
            case CONTAINERS -> new MemberPermissions(build, enabled, entities);
            case ENTITIES -> new MemberPermissions(build, containers, enabled);
        };
    }

    /**
     * One constant per record flag, matched exhaustively by with.
     */
    public enum Permission {
        BUILD,
        CONTAINERS,
        ENTITIES
    }
}
