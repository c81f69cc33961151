/*
 * Downloads the JAR a ReleaseAsset describes into a temporary file in the staging directory,
 * checks size, SHA-256 and plugin.yml identity, and only then gives it its release name. stage
 * drives the flow and maps every outcome to a StageResult with a staged path or a message key,
 * deleting the partial file on failure through fail. publishVerified alone exposes the file under
 * its final name and is static synchronized, so stagers in one class loader cannot race on that
 * name.
 */
package io.github.jalvito.landward.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** Downloads exactly the JAR selected from GitHub and proves it is a valid LandWard artifact. */
public final class ReleaseArtifactStager {
  private static final Duration DOWNLOAD_TIMEOUT = Duration.ofSeconds(45);
  private static final int MAX_DESCRIPTOR_BYTES = 64 * 1_024;
  private static final String PLUGIN_MAIN =
          "io.github.jalvito.landward.LandWardPlugin";

  private final HttpClient client;
  private final Path directory;
  private final long maximumBytes;
  private final String userAgent;

  public ReleaseArtifactStager(
          final HttpClient client,
          final Path directory,
          final long maximumBytes,
          final String userAgent) {
    this.client = client;
    this.directory = directory;
    this.maximumBytes = maximumBytes;
    this.userAgent = userAgent;
  }

  /**
   * Metadata is rejected before any network or disk work: size must be 1..maximumBytes and the
   * checksum exactly 64 hex digits.
   */
  public StageResult stage(final ReleaseAsset asset) {
    if (asset.size() <= 0 || asset.size() > maximumBytes || asset.sha256() == null
            || !asset.sha256().matches("[a-fA-F0-9]{64}")) {
      return StageResult.failure("updates.failure-metadata");
    }
    final String safeName = asset.name();
    // The pattern admits no slash, so the name resolves to a file directly inside directory.
    if (safeName == null || !safeName.matches("LandWard-[A-Za-z0-9][A-Za-z0-9._-]*\\.jar")
            || safeName.contains("..")) {
      return StageResult.failure("updates.failure-metadata");
    }
    Path temporary = null;
    final Path staged = directory.resolve(safeName);
    try {
      Files.createDirectories(directory);
      temporary = Files.createTempFile(directory, ".landward-", ".part");
      final HttpResponse<Path> response = download(asset, temporary);
      if (response.statusCode() != 200) return fail(temporary, "updates.failure-download");
      // Header and written bytes are both checked, and the file must equal the asset size exactly:
      // an asset of 1,048,576 bytes fails at 1,048,575.
      final long declaredLength = response.headers().firstValueAsLong("Content-Length").orElse(-1);
      final long actualLength = Files.size(temporary);
      if (declaredLength > maximumBytes || actualLength > maximumBytes
              || actualLength != asset.size()) {
        return fail(temporary, "updates.failure-verification");
      }
      try {
        verifyPluginJar(temporary, asset.sha256(), asset.version());
      } catch (final IOException exception) {
        return fail(temporary, "updates.failure-verification");
      }
      publishVerified(temporary, staged, asset);
      return StageResult.success(staged);
    } catch (final InterruptedException exception) {
      Thread.currentThread().interrupt();
      return fail(temporary, "updates.failure-download");
    } catch (final FileAlreadyExistsException exception) {
      return fail(temporary, "updates.failure-existing");
    } catch (final Exception exception) {
      return fail(temporary, "updates.failure-download");
    }
  }

  private HttpResponse<Path> download(
          final ReleaseAsset asset, final Path temporary) throws Exception {
    final HttpRequest request = HttpRequest.newBuilder(asset.downloadUri())
            .timeout(DOWNLOAD_TIMEOUT)
            .header("User-Agent", userAgent)
            .GET()
            .build();
    // A 200 response may write at most asset.size() bytes; any other status is capped at zero.
    final CompletableFuture<HttpResponse<Path>> transfer = client.sendAsync(request, responseInfo -> {
      final long limit = responseInfo.statusCode() == 200 ? asset.size() : 0L;
      return HttpResponse.BodySubscribers.limiting(HttpResponse.BodySubscribers.ofFile(temporary), limit);
    });
    try {
      // A timeout here surfaces as TimeoutException and is reported as a download failure; the
      // finally block cancels a still-running transfer.
      return transfer.get(DOWNLOAD_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
    } finally {
      if (!transfer.isDone()) transfer.cancel(true);
    }
  }

  /**
   * The checksum is compared before the archive is opened, ignoring case because sha256 emits
   * lowercase hex.
   */
  static void verifyPluginJar(
          final Path jar, final String expectedSha256, final String expectedVersion) throws IOException {
    if (!expectedSha256.equalsIgnoreCase(sha256(jar))) {
      throw new IOException("Downloaded JAR checksum did not match the GitHub release metadata");
    }
    try (JarFile archive = new JarFile(jar.toFile())) {
      final JarEntry descriptor = archive.getJarEntry("plugin.yml");
      if (descriptor == null) throw new IOException("Downloaded JAR has no plugin.yml");
      try (InputStream input = archive.getInputStream(descriptor)) {
        // Reading one byte past the limit tells a 64 KiB descriptor from an oversized one without
        // reading the whole entry.
        final byte[] contents = input.readNBytes(MAX_DESCRIPTOR_BYTES + 1);
        if (contents.length > MAX_DESCRIPTOR_BYTES) throw new IOException("Oversized plugin.yml");
        final LoaderOptions options = new LoaderOptions();
        options.setAllowDuplicateKeys(false);
        final Object parsed = new Yaml(new SafeConstructor(options))
                .load(new String(contents, StandardCharsets.UTF_8));
        // A release tagged v1.2.0 needs a plugin.yml version of exactly the string 1.2.0.
        if (!(parsed instanceof Map<?, ?> metadata)
                || !"LandWard".equals(metadata.get("name"))
                || !PLUGIN_MAIN.equals(metadata.get("main"))
                || !expectedVersion.replaceFirst("^[vV]", "").equals(metadata.get("version"))) {
          throw new IOException("Downloaded plugin identity or version does not match the release");
        }
      }
    } catch (final YAMLException invalid) {
      throw new IOException("Invalid plugin.yml", invalid);
    }
  }

  private StageResult fail(final Path temporary, final String message) {
    try {
      if (temporary != null) Files.deleteIfExists(temporary);
    } catch (final IOException ignored) {
      // Preserve the safe primary failure.
    }
    return StageResult.failure(message);
  }

  /**
   * An existing regular, non-link file of the right size that passes full verification makes the
   * download redundant, so it is deleted; any other occupant raises FileAlreadyExistsException.
   */
  private static synchronized void publishVerified(
          final Path source, final Path target, final ReleaseAsset asset)
          throws IOException {
    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      if (Files.isSymbolicLink(target) || !Files.isRegularFile(target)
              || Files.size(target) != asset.size()) {
        throw new FileAlreadyExistsException(target.toString());
      }
      try {
        verifyPluginJar(target, asset.sha256(), asset.version());
      } catch (final IOException exception) {
        throw new FileAlreadyExistsException(target.toString());
      }
      Files.delete(source);
      return;
    }
    try {
      // The hard link fails if the target already exists; the move fallback, lacking
      // REPLACE_EXISTING, refuses an existing target too.
      Files.createLink(target, source);
      Files.delete(source);
    } catch (final UnsupportedOperationException exception) {
      Files.move(source, target);
    }
  }

  private static String sha256(final Path file) throws IOException {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = Files.newInputStream(file)) {
        final byte[] buffer = new byte[8_192];
        int read;
        while ((read = input.read(buffer)) >= 0) {
          digest.update(buffer, 0, read);
        }
      }
      return HexFormat.of().formatHex(digest.digest());
    } catch (final NoSuchAlgorithmException exception) {
      throw new IOException("SHA-256 is unavailable", exception);
    }
  }

  public record StageResult(boolean success, Path stagedFile, String detail) {
    static StageResult success(final Path stagedFile) {
      return new StageResult(true, stagedFile, null);
    }

    static StageResult failure(final String detail) {
      return new StageResult(false, null, detail);
    }
  }
}
