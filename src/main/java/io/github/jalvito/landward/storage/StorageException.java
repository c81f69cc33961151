/*
 * Checked exception that pairs a message with an underlying cause.
 */
package io.github.jalvito.landward.storage;

public final class StorageException extends Exception {
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
