/*
 * Translates a configured message key, answering an empty string without any lookup when the key
 * is null or blank.
 */
package io.github.jalvito.landward.integration.placeholder;

import java.util.function.Function;

final class PlaceholderText {
    private PlaceholderText() {
    }

    static String resolve(String key, Function<String, String> translations) {
        return key == null || key.isBlank() ? "" : translations.apply(key.strip());
    }
}
