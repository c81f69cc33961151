/*
 * Enumerates the two land kinds, PLAYER and ADMIN.
 */
package io.github.jalvito.landward.model;

public enum LandType {
    PLAYER,
    ADMIN
}
