package io.github.jalvito.landward.blockprotection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Journal of block locations whose lock state could not be saved, one "world-uuid x y z" line
 * each. Every change is written to the file before it is applied in memory.
 */
final class ProtectionQuarantine {
    private final Path file;
    private final Set<BlockKey> locations = ConcurrentHashMap.newKeySet();

    /** A missing file is an empty journal; an unreadable line fails the whole journal. */
    ProtectionQuarantine(Path file) throws IOException {
        this.file = file;
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            String[] parts = line.trim().split("\\s+");
            try {
                locations.add(new BlockKey(UUID.fromString(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
            } catch (RuntimeException error) {
                throw new IOException("Invalid quarantine entry: " + line, error);
            }
        }
    }

    Set<BlockKey> locations() {
        return Collections.unmodifiableSet(locations);
    }

    synchronized void fail(Collection<BlockKey> blocks) throws IOException {
        Set<BlockKey> next = new HashSet<>(locations);
        if (next.addAll(blocks)) {
            write(next);
            locations.addAll(blocks);
        }
    }

    synchronized void resolve(Collection<BlockKey> blocks) throws IOException {
        Set<BlockKey> next = new HashSet<>(locations);
        if (next.removeAll(blocks)) {
            write(next);
            locations.removeAll(blocks);
        }
    }

    /** Writes a temporary file and moves it over the journal, so a failed write keeps the old one. */
    private void write(Set<BlockKey> entries) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temporary, entries.stream()
                .map(key -> key.world() + " " + key.x() + " " + key.y() + " " + key.z()).toList(), StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
