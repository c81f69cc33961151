/*
 * Starts the plugin in a temporary folder with one config value preset, then checks several things
 * in order. It checks the config and language files the plugin writes, that the preset value
 * survives a restart, that a reload leaves an unparsable config.yml untouched, and that a locale
 * without translations still gets English help text.
 */
package io.github.jalvito.landward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundledResourcesTest {
    @TempDir
    Path dir;

    @Test
    void writesConfigAndLanguagesAndKeepsAdminValuesAcrossStarts() throws Exception {
        Path data = dir.resolve("plugins/LandWard");
        // TestServer writes config.yml with this value before the start, and the asserts below
        // require both it and the default keys, so the defaults are merged into the existing file.
        try (TestServer server = new TestServer(dir).set("claims.maximum-chunks-per-land", 7).start()) {
            String config = Files.readString(data.resolve("config.yml"));
            assertTrue(config.contains("maximum-chunks-per-land: 7"), config);
            assertTrue(config.contains("require-adjacent-chunks: true"), config);
            assertTrue(config.contains("plugin-version: 1.0.0"), config);
            try (Stream<Path> files = Files.list(data.resolve("lang"))) {
                // The count of bundled language files; adding or removing one changes this number.
                assertEquals(32, files.count());
            }
            server.restart();
            assertTrue(Files.readString(data.resolve("config.yml")).contains("maximum-chunks-per-land: 7"));
            // A file that does not parse is left as it is on reload, not replaced by the defaults.
            String broken = Files.readString(data.resolve("config.yml"))
                    .replace("maximum-chunks-per-land: 7", "maximum-chunks-per-land: 7: 8");
            Files.writeString(data.resolve("config.yml"), broken);
            server.run("claimadmin reload");
            assertEquals(broken, Files.readString(data.resolve("config.yml")));
            // A player whose client locale has no translated keys reads the en_US text, not a raw key.
            String help = server.run("join Alex de_DE", "as Alex claim help");
            assertTrue(help.contains("/claim help - show this help"), help);
        }
    }
}
