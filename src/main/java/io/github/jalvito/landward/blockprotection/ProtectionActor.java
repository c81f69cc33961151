package io.github.jalvito.landward.blockprotection;

import java.util.UUID;

/**
 * Plain holder of an actor id and permission flags, with no checks between flags.
 */
public record ProtectionActor(
    UUID id, boolean create, boolean own, boolean landManage, boolean adminManage) {}
