// Stand-in for Plan's com.djrapitops.plan.extension.DataExtension: only what LandWard calls.
package com.djrapitops.plan.extension;

/**
 * A plug-in's data for Plan: a class annotated with {@code @PluginInfo} whose public methods
 * carry provider annotations. Methods without a parameter give server values; methods taking the
 * player's UUID (or name) give player values.
 */
public interface DataExtension {
}
