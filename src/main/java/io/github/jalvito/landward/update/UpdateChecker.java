/*
 * Asks the release API for the latest tag, compares it with the running plugin version and records
 * the outcome in a shared UpdateStatus that other code polls through status(). The HTTP reply and
 * the staging download finish on background threads, so each step replaces the whole status record
 * rather than editing it. Staging is only possible after a check has produced an OUTDATED status
 * carrying an asset, and a staged or staging release is left alone by refresh(). Results are
 * logged on the server main thread.
 */
package io.github.jalvito.landward.update;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.console.LandWardConsole;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateChecker {
    /** The one repository that is asked for releases and whose release assets are accepted. */
    static final String REPOSITORY = "example-maintainer/LandWard";
    /**
     * Default endpoint only; the config key updates.api-url can point check() somewhere else.
     */
    private static final String LATEST_RELEASE = "https://api.github.com/repos/" + REPOSITORY + "/releases/latest";
    private static final String RELEASES_PAGE = "https://github.com/" + REPOSITORY + "/releases";
    // Pulls the release tag out of the GitHub API JSON without a full parser
    private static final Pattern TAG_PATTERN = Pattern.compile("\\\"tag_name\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");

    private final LandWardPlugin plugin;
    private final HttpClient client;
    /**
     * Volatile because it is written from HTTP completion and async staging threads and read from
     * any caller of status(); each write swaps in a complete new record.
     */
    private volatile UpdateStatus status = UpdateStatus.checking();

    /**
     * CHECKING, LATEST, OUTDATED and UNAVAILABLE come from check(), STAGING and STAGED from
     * stageLatestRelease(), DISABLED when updates.enabled is false.
     */
    public enum State { CHECKING, LATEST, OUTDATED, STAGING, STAGED, UNAVAILABLE, DISABLED }

    public record UpdateStatus(State state, String latestVersion, ReleaseAsset asset, Path stagedFile) {
        static UpdateStatus checking() {
            return new UpdateStatus(State.CHECKING, null, null, null);
        }
    }

    public UpdateChecker(LandWardPlugin plugin) {
        this.plugin = plugin;
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                // Release assets are served through a redirect to the download host.
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * When updates are disabled, no request is made and the future is already complete with
     * DISABLED.
     */
    public CompletableFuture<UpdateStatus> check() {
        if (!this.plugin.getConfig().getBoolean("updates.enabled", true)) {
            this.status = new UpdateStatus(State.DISABLED, null, null, null);
            return CompletableFuture.completedFuture(this.status);
        }

        // Reset before sending so a poller sees CHECKING rather than the previous result while the
        // request runs.
        this.status = UpdateStatus.checking();
        final String currentVersion = this.plugin.getDescription().getVersion();
        // Both timeouts bound the check: 5 seconds to connect, 8 seconds for the whole request.
        final HttpRequest request = HttpRequest.newBuilder(URI.create(this.plugin.getConfig().getString("updates.api-url", LATEST_RELEASE)))
                .timeout(Duration.ofSeconds(8))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "LandWard/" + currentVersion + " (https://github.com/" + REPOSITORY + ")")
                .GET()
                .build();

        return this.client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .handle((response, error) -> {
                    if (error != null) {
                        this.status = new UpdateStatus(State.UNAVAILABLE, null, null, null);
                        log("updates.failed", Map.of("reason", readableError(error)));
                        return this.status;
                    }
                    handleResponse(response, currentVersion);
                    return this.status;
                });
    }

    /**
     * Sets status from the reply: 404 means the repository has no published release, any other
     * non-200 code or a body without tag_name means UNAVAILABLE.
     */
    private void handleResponse(HttpResponse<String> response, String currentVersion) {
        if (response.statusCode() == 404) {
            this.status = new UpdateStatus(State.UNAVAILABLE, null, null, null);
            log("updates.no-release", Map.of());
            return;
        }
        if (response.statusCode() != 200) {
            this.status = new UpdateStatus(State.UNAVAILABLE, null, null, null);
            log("updates.failed-status", Map.of("status", response.statusCode()));
            return;
        }

        final Matcher matcher = TAG_PATTERN.matcher(response.body());
        if (!matcher.find()) {
            this.status = new UpdateStatus(State.UNAVAILABLE, null, null, null);
            log("updates.failed", Map.of("reason", "invalid GitHub response"));
            return;
        }

        // The tag is passed to the comparator exactly as written, prefix included.
        final String latestVersion = matcher.group(1);
        if (VersionComparator.isNewer(latestVersion, currentVersion)) {
            // The asset may come back null; stageLatestRelease() then refuses to stage even though
            // the state is OUTDATED.
            final ReleaseAsset asset = ReleaseMetadataParser.releaseAsset(response.body(), latestVersion);
            this.status = new UpdateStatus(State.OUTDATED, latestVersion, asset, null);
            log("updates.available", Map.of("latest", latestVersion, "current", currentVersion, "url", RELEASES_PAGE));
            return;
        }
        this.status = new UpdateStatus(State.LATEST, latestVersion, null, null);
        log("updates.up-to-date", Map.of("version", currentVersion));
    }

    public UpdateStatus status() {
        return this.status;
    }

    /** A fresh check; a release being staged or already staged keeps its state. */
    public CompletableFuture<UpdateStatus> refresh() {
        final UpdateStatus current = this.status;
        // Prevents a check from overwriting STAGING or STAGED, which would lose the staged file
        // path or let a second download start.
        if (current.state() == State.STAGING || current.state() == State.STAGED) {
            return CompletableFuture.completedFuture(current);
        }
        return check();
    }

    public CompletableFuture<ReleaseArtifactStager.StageResult> stageLatestRelease(Consumer<String> started) {
        final UpdateStatus current = this.status;
        // Only an OUTDATED status that carries an asset can be staged.
        if (current.state() != State.OUTDATED || current.asset() == null) {
            return CompletableFuture.completedFuture(ReleaseArtifactStager.StageResult.failure("No verified update asset is available"));
        }
        // Marked STAGING before the download starts so refresh() and a second call back off
        // meanwhile.
        this.status = new UpdateStatus(State.STAGING, current.latestVersion(), current.asset(), null);
        // Megabytes from config, clamped to at least 1; 32 gives 33554432 bytes, and 0 or a
        // negative value gives 1048576.
        final long maximumBytes = Math.max(1, this.plugin.getConfig().getLong("updates.maximum-download-megabytes", 32)) * 1024L * 1024L;
        final ReleaseArtifactStager stager = new ReleaseArtifactStager(
                this.client,
                this.plugin.getDataFolder().toPath().resolve("updates"),
                maximumBytes,
                "LandWard/" + this.plugin.getDescription().getVersion() + " (https://github.com/" + REPOSITORY + ")"
        );
        // Runs on the caller's thread before the download is scheduled.
        started.accept(current.latestVersion());
        return CompletableFuture.supplyAsync(() -> stager.stage(current.asset()))
                .thenApply(result -> {
                    // A failed stage returns to OUTDATED with the same asset, so staging can be
                    // tried again.
                    this.status = result.success()
                            ? new UpdateStatus(State.STAGED, current.latestVersion(), current.asset(), result.stagedFile())
                            : new UpdateStatus(State.OUTDATED, current.latestVersion(), current.asset(), null);
                    return result;
                });
    }

    private void log(String key, Map<String, ?> placeholders) {
        // Results can arrive after the plugin is disabled; nothing is scheduled then.
        if (!this.plugin.isEnabled()) {
            return;
        }
        // Console output is moved to the main server thread because this is called from HTTP and
        // pool threads.
        this.plugin.getServer().getScheduler().runTask(this.plugin, () -> logOnMainThread(key, placeholders));
    }

    private void logOnMainThread(String key, Map<String, ?> placeholders) {
        // Failures are printed as warnings; updates.no-release falls through to the default
        // WARNING tone below.
        if (key.equals("updates.failed") || key.equals("updates.failed-status")) {
            this.plugin.console().warning(this.plugin.localeService().console(key), placeholders);
            return;
        }
        final LandWardConsole.Tone tone = switch (key) {
            case "updates.up-to-date" -> LandWardConsole.Tone.SUCCESS;
            case "updates.available" -> LandWardConsole.Tone.BRAND;
            default -> LandWardConsole.Tone.WARNING;
        };
        this.plugin.console().info(this.plugin.localeService().console(key), placeholders, tone);
    }

    private String readableError(Throwable error) {
        // Looks one level down because async errors usually arrive wrapped; a cause without a
        // message is reported by its simple class name.
        final Throwable cause = error.getCause() == null ? error : error.getCause();
        final String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }
}
