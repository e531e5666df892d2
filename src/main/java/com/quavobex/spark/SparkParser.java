/*
 * Turns a profiler share link or a raw JSON string into an immutable SparkData report.
 * parseFromUrl takes the profile id out of the link with the URL pattern, fetches the JSON over
 * HTTP and passes it, with the id, to parseJson. parseFromJson calls parseJson directly, with no
 * id. parseJson walks the JSON tree and fills one SparkData.Builder through the section helpers in
 * a fixed order: metadata times, platform, system statistics, then threads with their frames. It
 * stores the name of each section it cannot find in a list on the report, and every failure
 * reaches the caller as a checked SparkParseException.
 */
package com.quavobex.spark;

import com.quavobex.libs.gson.Gson;
import com.quavobex.libs.gson.JsonArray;
import com.quavobex.libs.gson.JsonElement;
import com.quavobex.libs.gson.JsonObject;
import com.quavobex.libs.okhttp3.OkHttpClient;
import com.quavobex.libs.okhttp3.Request;
import com.quavobex.libs.okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for Spark profiler JSON data from URLs.
 */
public final class SparkParser {
    /**
     * The pattern must match the whole string: http or https, the fixed host, one alphanumeric
     * path segment captured as group 1, then an optional query string. A trailing slash, a second
     * path segment or a fragment makes the match fail. For a link ending in /Ab12?hl=3 the
     * captured id is Ab12.
     */
    private static final Pattern SPARK_URL_PATTERN = Pattern.compile(
        "https?://spark\\.lucko\\.me/([a-zA-Z0-9]+)(?:\\?.*)?");
    /**
     * The single %s slot receives the id captured by the pattern above, which holds only letters
     * and digits, so it needs no escaping when formatted into the request address.
     */
    private static final String SPARK_JSON_API = "https://spark.lucko.me/%s?raw=1";
    
    /**
     * One client per parser instance is reused for every fetch. Connecting times out after 30
     * seconds and each socket read after 60 seconds; both surface as IOException inside
     * parseFromUrl.
     */
    private final OkHttpClient httpClient;
    /**
     * Gson only reads the text into a JsonObject tree; the helpers below map every field by hand.
     */
    private final Gson gson;
    
    public SparkParser() {
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
        this.gson = new Gson();
    }

    /**
     * Parses Spark profiler data from a URL.
     *
     * @param url The Spark profiler URL
     * @return Parsed Spark data
     * @throws SparkParseException If parsing fails
     */
    public SparkData parseFromUrl(String url) throws SparkParseException {
        // The id is checked before any network work, so a link that fails the full-pattern match
        // is rejected without sending a request.
        String profileId = extractProfileId(url);
        if (profileId == null) {
            throw new SparkParseException("Invalid Spark URL format: " + url);
        }

        String apiUrl = String.format(SPARK_JSON_API, profileId);
        
        Request request = new Request.Builder()
            .url(apiUrl)
            .addHeader("Accept", "application/json")
            .build();

        // Try-with-resources closes the response and its body on every path, including the
        // status-code throw below.
        try (Response response = httpClient.newCall(request).execute()) {
            // Any status outside 200 to 299 is reported with its code. This SparkParseException is
            // not an IOException, so it passes the catch below unchanged.
            if (!response.isSuccessful()) {
                throw new SparkParseException("Failed to fetch Spark data: HTTP " + response.code());
            }

            // A missing body becomes an empty string, which parseJson then rejects as empty JSON.
            // string() reads the whole body into memory at once.
            String json = response.body() != null ? response.body().string() : "";
            // The id goes along so that the report records which profile it came from.
            return parseJson(json, profileId);
        } catch (IOException e) {
            // Connection, timeout and read failures are wrapped, and the original exception is
            // kept as the cause.
            throw new SparkParseException("Network error fetching Spark data: " + e.getMessage(), e);
        }
    }

    /**
     * Parses Spark profiler data from a JSON string.
     *
     * @param json The JSON data
     * @return Parsed Spark data
     * @throws SparkParseException If parsing fails
     */
    public SparkData parseFromJson(String json) throws SparkParseException {
        // No link is involved here, so the report's profile id stays null.
        return parseJson(json, null);
    }

    /**
     * Validates if a URL is a valid Spark profiler URL.
     *
     * @param url The URL to validate
     * @return true if valid Spark URL
     */
    public boolean isValidSparkUrl(String url) {
        // Uses the same full-match rule as extractProfileId, so a true result means parseFromUrl
        // gets past its format check. A null link returns false and never reaches the matcher.
        return url != null && SPARK_URL_PATTERN.matcher(url).matches();
    }

    /**
     * Returns the captured alphanumeric id, or null when the whole string does not match;
     * parseFromUrl turns null into a SparkParseException.
     */
    private String extractProfileId(String url) {
        Matcher matcher = SPARK_URL_PATTERN.matcher(url);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Builds the report in a fixed order: metadata, then platform and system from inside metadata,
     * then threads, and last the list of missing sections.
     */
    private SparkData parseJson(String json, String profileId) throws SparkParseException {
        // isBlank also treats input made only of whitespace as empty, so such input fails here
        // before Gson is called.
        if (json == null || json.isBlank()) {
            throw new SparkParseException("Empty JSON data");
        }

        try {
            // A syntax error from Gson, or a later getAs call on a value of the wrong JSON type,
            // is caught below and wrapped.
            JsonObject root = gson.fromJson(json, JsonObject.class);
            // rawJson keeps the input text unchanged next to the parsed fields.
            SparkData.Builder builder = SparkData.builder()
                .profileId(profileId)
                .rawJson(json);

            // Collects the names of absent sections in the order they are found. The possible
            // entries are metadata, platform, system and thread_profiling_data.
            List<String> unavailable = new ArrayList<>();

            // Parse metadata
            JsonObject metadata = root.has("metadata") ? root.getAsJsonObject("metadata") : null;
            
            // platform and system are only read from inside metadata, so without metadata both are
            // listed as missing too. For example, the input {"threads":[]} yields metadata,
            // platform, system.
            if (metadata != null) {
                parseMetadata(metadata, builder, unavailable);
                
                // Parse platform info from metadata.platform
                if (metadata.has("platform")) {
                    parsePlatform(metadata.getAsJsonObject("platform"), builder, unavailable);
                } else {
                    unavailable.add("platform");
                }
                
                // Parse system info from metadata.platformStatistics
                if (metadata.has("platformStatistics")) {
                    parseSystemFromStats(metadata.getAsJsonObject("platformStatistics"), builder, unavailable);
                } else {
                    // The key read is platformStatistics, but its absence is recorded under the
                    // name system, after the SystemInfo it would have produced.
                    unavailable.add("system");
                }
            } else {
                unavailable.add("metadata");
                unavailable.add("platform");
                unavailable.add("system");
            }

            // Parse threads - top level "threads" array, or "data.threads"
            if (root.has("threads")) {
                // A top-level threads array takes precedence. data.threads is read only when it is
                // absent, and the two are never merged.
                parseThreads(root.getAsJsonArray("threads"), builder);
            } else if (root.has("data") && root.getAsJsonObject("data").has("threads")) {
                // data must be an object here; any other JSON type makes getAsJsonObject throw,
                // and the error is wrapped below.
                parseThreads(root.getAsJsonObject("data").getAsJsonArray("threads"), builder);
            } else {
                unavailable.add("thread_profiling_data");
            }

            // The list is set only after every section has been checked, so it holds every absence
            // found above.
            builder.unavailableMetrics(unavailable);
            return builder.build();
        } catch (Exception e) {
            // A SparkParseException is rethrown as it is, so its message is not wrapped twice.
            // Anything else, including unchecked Gson and type errors, becomes one with the cause
            // attached.
            if (e instanceof SparkParseException) {
                throw (SparkParseException) e;
            }
            throw new SparkParseException("Failed to parse Spark JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Copies startTime and endTime as longs when present; when a key is absent the builder keeps
     * whatever it had.
     */
    private void parseMetadata(JsonObject metadata, SparkData.Builder builder,
                               List<String> unavailable) {
        if (metadata.has("startTime")) {
            builder.startTime(metadata.get("startTime").getAsLong());
        }
        if (metadata.has("endTime")) {
            builder.endTime(metadata.get("endTime").getAsLong());
        }
    }

    /**
     * Maps the platform object onto a PlatformInfo and reads the counts from a nested world
     * object. Every key is optional, and the PlatformInfo is set on the report even when none of
     * them is present.
     */
    private void parsePlatform(JsonObject platform, SparkData.Builder builder,
                               List<String> unavailable) {
        PlatformInfo.Builder pBuilder = PlatformInfo.builder();

        // Top-level platform fields
        if (platform.has("type")) {
            pBuilder.type(platform.get("type").getAsString());
        }
        if (platform.has("name")) {
            pBuilder.name(platform.get("name").getAsString());
        }
        if (platform.has("version")) {
            pBuilder.version(platform.get("version").getAsString());
        }
        if (platform.has("minecraftVersion")) {
            pBuilder.minecraftVersion(platform.get("minecraftVersion").getAsString());
        }
        if (platform.has("playerCount")) {
            // getAsInt on a value that is not a number throws, and parseJson turns that into a
            // SparkParseException for the whole report; the same holds for each getAs call here.
            pBuilder.playerCount(platform.get("playerCount").getAsInt());
        }
        if (platform.has("maxPlayers")) {
            pBuilder.maxPlayers(platform.get("maxPlayers").getAsInt());
        }

        // Nested world object
        if (platform.has("world")) {
            // world must be an object when present; chunks, entities, tileEntities and worldCount
            // inside it are each optional.
            JsonObject world = platform.getAsJsonObject("world");
            if (world.has("chunks")) {
                pBuilder.loadedChunks(world.get("chunks").getAsInt());
            }
            if (world.has("entities")) {
                pBuilder.entityCount(world.get("entities").getAsInt());
            }
            if (world.has("tileEntities")) {
                pBuilder.tileEntityCount(world.get("tileEntities").getAsInt());
            }
            if (world.has("worldCount")) {
                pBuilder.worldCount(world.get("worldCount").getAsInt());
            }
        }

        builder.platform(pBuilder.build());
    }

    private void parseSystem(JsonObject system, SparkData.Builder builder,
                             List<String> unavailable) {
        SystemInfo.Builder sBuilder = SystemInfo.builder();

        // Java info
        if (system.has("java")) {
            JsonObject java = system.getAsJsonObject("java");
            if (java.has("version")) {
                sBuilder.javaVersion(java.get("version").getAsString());
            }
            if (java.has("vendor")) {
                sBuilder.javaVendor(java.get("vendor").getAsString());
            }
        }

        // OS info
        if (system.has("os")) {
            JsonObject os = system.getAsJsonObject("os");
            if (os.has("name")) {
                sBuilder.osName(os.get("name").getAsString());
            }
            if (os.has("arch")) {
                sBuilder.osArch(os.get("arch").getAsString());
            }
        }

        // CPU info
        if (system.has("cpu")) {
            JsonObject cpu = system.getAsJsonObject("cpu");
            if (cpu.has("threads")) {
                sBuilder.cpuCores(cpu.get("threads").getAsInt());
            }
            if (cpu.has("processUsage")) {
                sBuilder.cpuProcess(cpu.get("processUsage").getAsDouble());
            }
            if (cpu.has("systemUsage")) {
                sBuilder.cpuSystem(cpu.get("systemUsage").getAsDouble());
            }
        }

        // Memory info
        if (system.has("memory")) {
            JsonObject memory = system.getAsJsonObject("memory");
            if (memory.has("heap")) {
                JsonObject heap = memory.getAsJsonObject("heap");
                if (heap.has("used")) {
                    sBuilder.heapUsedMb(heap.get("used").getAsLong() / (1024 * 1024));
                }
                if (heap.has("max")) {
                    sBuilder.heapMaxMb(heap.get("max").getAsLong() / (1024 * 1024));
                }
            }
        }

        // Uptime info
        if (system.has("uptime")) {
            sBuilder.uptimeMs(system.get("uptime").getAsLong());
        }
        
        builder.system(sBuilder.build());
    }
    
    /**
     * Parses system info from the metadata.platformStatistics format.
     */
    private void parseSystemFromStats(JsonObject stats, SparkData.Builder builder,
                                      List<String> unavailable) {
        // Reads heap, uptime and MSPT into a SystemInfo and TPS into a separate TickInfo. Keys
        // that are missing leave the builder defaults, so those numbers read as 0 in the result.
        SystemInfo.Builder sBuilder = SystemInfo.builder();
        
        // Memory
        if (stats.has("memory")) {
            JsonObject memory = stats.getAsJsonObject("memory");
            if (memory.has("heap")) {
                JsonObject heap = memory.getAsJsonObject("heap");
                if (heap.has("used")) {
                    // Heap values are taken as bytes and divided by 1024*1024 with integer
                    // truncation. For example, 3221225472 becomes 3072 and 1048575 becomes 0.
                    sBuilder.heapUsedMb(heap.get("used").getAsLong() / (1024 * 1024));
                }
                if (heap.has("max")) {
                    sBuilder.heapMaxMb(heap.get("max").getAsLong() / (1024 * 1024));
                }
            }
        }
        
        // Uptime
        if (stats.has("uptime")) {
            sBuilder.uptimeMs(stats.get("uptime").getAsLong());
        }
        
        // TPS
        if (stats.has("tps")) {
            // TPS is added as tick data under the key main only when a tps object exists. It
            // carries the last1m, last5m and last15m values, each optional.
            JsonObject tps = stats.getAsJsonObject("tps");
            TickInfo.Builder tBuilder = TickInfo.builder();
            if (tps.has("last1m")) {
                tBuilder.tps(tps.get("last1m").getAsDouble());
            }
            if (tps.has("last5m")) {
                tBuilder.tps5m(tps.get("last5m").getAsDouble());
            }
            if (tps.has("last15m")) {
                tBuilder.tps15m(tps.get("last15m").getAsDouble());
            }
            builder.addTickData("main", tBuilder.build());
        }
        
        // MSPT
        if (stats.has("mspt")) {
            // Only the last1m window of MSPT is read. Its mean, max and min go onto the
            // SystemInfo, not onto the TickInfo.
            JsonObject mspt = stats.getAsJsonObject("mspt");
            if (mspt.has("last1m")) {
                JsonObject last1m = mspt.getAsJsonObject("last1m");
                if (last1m.has("mean")) {
                    sBuilder.msptMean(last1m.get("mean").getAsDouble());
                }
                if (last1m.has("max")) {
                    sBuilder.msptMax(last1m.get("max").getAsDouble());
                }
                if (last1m.has("min")) {
                    sBuilder.msptMin(last1m.get("min").getAsDouble());
                }
            }
        }
        
        // The SystemInfo is attached whenever platformStatistics exists, even if none of its keys
        // matched.
        builder.system(sBuilder.build());
    }

    /**
     * Adds one ThreadNode per object element, in array order. Elements that are not objects, such
     * as numbers or nulls, are skipped.
     */
    private void parseThreads(JsonArray threads, SparkData.Builder builder) {
        for (JsonElement elem : threads) {
            if (!elem.isJsonObject()) {
                continue;
            }
            JsonObject thread = elem.getAsJsonObject();
            ThreadNode.Builder tBuilder = ThreadNode.builder();

            if (thread.has("name")) {
                tBuilder.name(thread.get("name").getAsString());
            }
            if (thread.has("state")) {
                tBuilder.state(thread.get("state").getAsString());
            }
            if (thread.has("time")) {
                tBuilder.time(thread.get("time").getAsDouble());
            }
            if (thread.has("percentage")) {
                tBuilder.percentage(thread.get("percentage").getAsDouble());
            }

            // Parse children (stack frames)
            if (thread.has("children")) {
                // Each object in children becomes a StackFrame attached to this thread; children
                // must be an array, or the cast error is wrapped by parseJson.
                parseStackFrames(thread.getAsJsonArray("children"), tBuilder);
            }

            builder.addThread(tBuilder.build());
        }
    }

    /**
     * Reads each object element into a StackFrame with its class, method, parent class, time and
     * percentage. The frames are appended to the thread in array order, and non-object elements
     * are skipped.
     */
    private void parseStackFrames(JsonArray frames, ThreadNode.Builder threadBuilder) {
        for (JsonElement elem : frames) {
            if (!elem.isJsonObject()) {
                continue;
            }
            JsonObject frame = elem.getAsJsonObject();
            StackFrame.Builder fBuilder = StackFrame.builder();

            if (frame.has("className")) {
                fBuilder.className(frame.get("className").getAsString());
            }
            if (frame.has("methodName")) {
                fBuilder.methodName(frame.get("methodName").getAsString());
            }
            if (frame.has("parentClass")) {
                fBuilder.parentClass(frame.get("parentClass").getAsString());
            }
            if (frame.has("time")) {
                fBuilder.time(frame.get("time").getAsDouble());
            }
            if (frame.has("percentage")) {
                fBuilder.percentage(frame.get("percentage").getAsDouble());
            }

            threadBuilder.addChild(fBuilder.build());
        }
    }

    private void parseTickData(JsonObject root, SparkData.Builder builder) {
        TickInfo.Builder tBuilder = TickInfo.builder();

        // TPS
        if (root.has("tps")) {
            JsonObject tps = root.getAsJsonObject("tps");
            if (tps.has("1m")) {
                tBuilder.tps(tps.get("1m").getAsDouble());
            }
        }

        // MSPT and tick durations
        if (root.has("tick")) {
            JsonObject tick = root.getAsJsonObject("tick");
            if (tick.has("mspt")) {
                tBuilder.mspt(tick.get("mspt").getAsDouble());
            }
            if (tick.has("duration5s")) {
                tBuilder.tickDuration5s(tick.get("duration5s").getAsDouble());
            }
            if (tick.has("duration10s")) {
                tBuilder.tickDuration10s(tick.get("duration10s").getAsDouble());
            }
            if (tick.has("duration1m")) {
                tBuilder.tickDuration1m(tick.get("duration1m").getAsDouble());
            }
            if (tick.has("duration5m")) {
                tBuilder.tickDuration5m(tick.get("duration5m").getAsDouble());
            }
            if (tick.has("duration15m")) {
                tBuilder.tickDuration15m(tick.get("duration15m").getAsDouble());
            }
        }

        builder.addTickData("main", tBuilder.build());
    }

    /**
     * Exception for Spark parsing errors.
     */
    public static class SparkParseException extends Exception {
        /**
         * The message-only form is used for failures the parser detects itself, such as a bad
         * link, a bad status or empty input.
         */
        public SparkParseException(String message) {
            super(message);
        }

        /**
         * This form keeps the underlying network or JSON exception as the cause.
         */
        public SparkParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
