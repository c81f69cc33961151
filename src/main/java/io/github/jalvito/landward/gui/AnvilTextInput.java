/*
 * Turns an anvil's rename text into a stripped name, returning null for null, empty or
 * whitespace-only text.
 */
package io.github.jalvito.landward.gui;

final class AnvilTextInput {
    private AnvilTextInput() {}

    static String capture(String renameText) {
        if (renameText == null) return null;
        String text = renameText.strip();
        return text.isEmpty() ? null : text;
    }
}
