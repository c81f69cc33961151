/*
 * Checks how help text is chosen for each player. A player whose client locale has a language file
 * sees that translation, and keys missing from it come from en_US. A player with no locale, or one
 * that has no file, gets the default. After the config switches client locales off and sets de_DE
 * as the default, and the server restarts, even a player with no locale sees German.
 */
package io.github.jalvito.landward.locale;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalvito.landward.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientLocaleTest {
    @TempDir
    Path dir;

    @Test
    void playersReadTheTranslationOfTheirClientLocaleOrTheDefault() throws Exception {
        Path german = dir.resolve("plugins/LandWard/lang/de_DE.yml");
        Files.createDirectories(german.getParent());
        // Only the help key is translated, so seeing any other key in English proves that the
        // en_US fallback works.
        Files.writeString(german, "command:\n  help: \"/claim help - zeigt diese Hilfe\"\n");
        try (TestServer server = new TestServer(dir).start()) {
            // Alex reports de_de in lower case while the file is named de_DE, so the lookup has to
            // accept that form.
            String out = server.run("join Alex de_de", "join Bob", "join Carl xx_yy",
                    "as Alex claim help", "as Bob claim help", "as Carl claim help");
            assertTrue(out.contains("[Alex] LandWard > /claim help - zeigt diese Hilfe"), out);
            assertTrue(out.contains("[Alex] LandWard > /claim claim - open the chunk map"), "missing keys fall back to en_US\n" + out);
            assertTrue(out.contains("[Bob] LandWard > /claim help - show this help"), out);
            assertTrue(out.contains("[Carl] LandWard > /claim help - show this help"), out);
            Path config = dir.resolve("plugins/LandWard/config.yml");
            // Both replacements are plain text and only act if config.yml holds exactly these
            // lines; otherwise the file stays the same and the last assertion fails.
            Files.writeString(config, Files.readString(config).replace("use-client-locale: true", "use-client-locale: false")
                    .replace("default: en_US", "default: de_DE"));
            server.restart();
            out = server.run("join Bob", "as Bob claim help");
            assertTrue(out.contains("[Bob] LandWard > /claim help - zeigt diese Hilfe"), out);
        }
    }
}
