// Stand-in for the outside servers the plug-in talks to, which this machine cannot reach: the Spark viewer
// (spark.lucko.me), the AI APIs of OpenAI, OpenRouter, Anthropic and Gemini, and a webhook receiver.
// The plug-in keeps its https URLs: this is an HTTPS CONNECT proxy on 127.0.0.1 that tunnels every host to one
// local HTTPS server, whose certificate names those hosts and is written to a trust store file. The JVM that runs
// the plug-in is pointed here by the options that jvmOptions() prints. The AI answers are worked out from the
// Spark data in each request, in the six sections of the plug-in's system prompt. The webhook receiver is plain
// http on 127.0.0.1 and prints each body it gets.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class OutsideServers {
    private static final List<String> HOSTS = List.of("spark.lucko.me", "api.openai.com", "openrouter.ai",
            "api.anthropic.com", "generativelanguage.googleapis.com");
    private static final String TRUST_STORE_PASSWORD = "changeit";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final Pattern GEMINI_PATH = Pattern.compile("/v1beta/models/([^/:]+):generateContent");

    private final File profiles;
    private final File trustStore;
    private final HttpsServer https;
    private final HttpServer webhook;
    private final ServerSocket proxy;
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Outside servers");
        thread.setDaemon(true);
        return thread;
    });
    /** Every body the webhook receiver has got, in order. */
    public final List<String> webhookBodies = new CopyOnWriteArrayList<>();

    public OutsideServers(File profiles, int proxyPort, int webhookPort, File trustStore) throws Exception {
        this.profiles = profiles;
        this.trustStore = trustStore.getAbsoluteFile();
        // The certificate is self-signed and names the listed hosts, whereas the real hosts
        // present certificates from public authorities; a client accepts it only through the trust
        // store written below.
        HeldCertificate.Builder certificate = new HeldCertificate.Builder().commonName("outside servers stand-in");
        HOSTS.forEach(certificate::addSubjectAlternativeName);
        HeldCertificate held = certificate.build();

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("outside-servers", held.certificate());
        try (OutputStream out = new FileOutputStream(this.trustStore)) {
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }

        https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(held).build().sslContext()));
        https.createContext("/", this::handleHttps);
        https.setExecutor(threads);
        https.start();

        webhook = HttpServer.create(new InetSocketAddress(LOOPBACK, webhookPort), 0);
        webhook.createContext("/", this::handleWebhook);
        webhook.setExecutor(threads);
        webhook.start();

        proxy = new ServerSocket(proxyPort, 50, LOOPBACK);
        threads.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    threads.execute(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: OutsideServers <profiles folder> [proxy port, 3128] [webhook port, 8099]");
            return;
        }
        OutsideServers servers = new OutsideServers(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 3128,
                args.length > 2 ? Integer.parseInt(args[2]) : 8099,
                new File("outside-servers-truststore.p12"));
        System.out.println("Outside servers stand-in is up. Start the server's JVM with:");
        System.out.println("  " + servers.jvmOptions());
        System.out.println("Webhook receiver: " + servers.webhookUrl("/hook"));
        Thread.currentThread().join();
    }

    /** The JVM options that send the plug-in's https calls through this stand-in. */
    public String jvmOptions() {
        // Setting javax.net.ssl.trustStore replaces the JVM's default trust store, so a JVM
        // started with these options trusts this one certificate and no other.
        return "-Dhttps.proxyHost=" + LOOPBACK.getHostAddress() + " -Dhttps.proxyPort=" + proxy.getLocalPort()
                + " -Djavax.net.ssl.trustStore=" + trustStore + " -Djavax.net.ssl.trustStorePassword=" + TRUST_STORE_PASSWORD;
    }

    public String webhookUrl(String path) {
        return "http://" + LOOPBACK.getHostAddress() + ":" + webhook.getAddress().getPort() + path;
    }

    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(LOOPBACK, https.getAddress().getPort())) {
            String head = readHead(client.getInputStream());
            // The host named in the CONNECT line is never read: every tunnel reaches the one local
            // HTTPS server, where a real proxy would connect to the host asked for.
            if (!head.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            threads.execute(() -> copy(upstream, client));
            copy(client, upstream);
        } catch (IOException e) {
            // The other side went away; the tunnel ends with it.
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // Closed while copying.
        }
    }

    private void handleHttps(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Headers headers = exchange.getRequestHeaders();
        if (host.equals("spark.lucko.me")) {
            File profile = new File(profiles, path.substring(1) + ".json");
            if (path.matches("/[a-zA-Z0-9]+") && profile.isFile()) {
                send(exchange, 200, Files.readString(profile.toPath()));
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Matcher gemini = GEMINI_PATH.matcher(path);
        String key;
        String model;
        String sparkText;
        String format;
        if (host.equals("api.openai.com") && path.equals("/v1/chat/completions")
                || host.equals("openrouter.ai") && path.equals("/api/v1/chat/completions")) {
            String authorization = headers.getFirst("Authorization");
            key = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
            model = request.get("model").getAsString();
            JsonArray messages = request.getAsJsonArray("messages");
            sparkText = messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
            format = "chat";
        } else if (host.equals("api.anthropic.com") && path.equals("/v1/messages")) {
            key = headers.getFirst("x-api-key");
            model = request.get("model").getAsString();
            sparkText = request.getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString();
            format = "anthropic";
        } else if (host.equals("generativelanguage.googleapis.com") && gemini.matches()) {
            key = headers.getFirst("x-goog-api-key");
            model = gemini.group(1);
            sparkText = request.getAsJsonArray("contents").get(0).getAsJsonObject()
                    .getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
            format = "gemini";
        } else {
            send(exchange, 404, "{\"error\":\"no such endpoint\"}");
            return;
        }
        // As with the real APIs, a missing key gets 401, but here any key is accepted and any
        // model name not of the form status-NNN gets an analysis, whereas the real APIs reject
        // unknown keys and models with an error.
        if (key == null || key.isBlank()) {
            send(exchange, 401, "{\"error\":\"missing API key\"}");
        } else if (model.matches("status-\\d{3}")) {
            // A model named status-NNN answers with that HTTP status, to show the plug-in's error handling.
            send(exchange, Integer.parseInt(model.substring(7)), "{\"error\":\"" + model + "\"}");
        } else {
            // The text comes from fixed rules over the figures in the prompt, not from a language
            // model, so the same Spark data always yields the same answer.
            send(exchange, 200, wrap(format, analyse(sparkText)).toString());
        }
    }

    /**
     * Each reply holds only the fields that carry the text; the real APIs also send fields such as
     * an id, token usage and a finish or stop reason.
     */
    private static JsonObject wrap(String format, String text) {
        JsonObject part = new JsonObject();
        JsonObject answer = new JsonObject();
        JsonArray list = new JsonArray();
        switch (format) {
            case "chat" -> {
                JsonObject message = new JsonObject();
                message.addProperty("role", "assistant");
                message.addProperty("content", text);
                part.add("message", message);
                list.add(part);
                answer.add("choices", list);
            }
            case "anthropic" -> {
                part.addProperty("type", "text");
                part.addProperty("text", text);
                list.add(part);
                answer.add("content", list);
            }
            default -> {
                part.addProperty("text", text);
                JsonArray parts = new JsonArray();
                parts.add(part);
                JsonObject content = new JsonObject();
                content.addProperty("role", "model");
                content.add("parts", parts);
                JsonObject candidate = new JsonObject();
                candidate.add("content", content);
                list.add(candidate);
                answer.add("candidates", list);
            }
        }
        return answer;
    }

    private record Finding(String severity, String title, String evidence, String fix, String risk) { }

    /** Reads the figures in the formatted Spark data (a decimal point or comma) and answers in the system prompt's six sections. */
    static String analyse(String sparkText) {
        List<Finding> findings = new ArrayList<>();
        Double tps = number(sparkText, "TPS[^:\\n]*: ([\\d.,]+)", 1);
        if (tps != null && tps < 18) {
            findings.add(new Finding(tps < 10 ? "CRITICAL" : "HIGH", "Low TPS: " + tps + " of a target 20",
                    "TPS is " + tps, "Reduce the work done each tick: pre-generate chunks, lower view and simulation distance",
                    "Players feel lag, and the server may fall further behind"));
        }
        Double heapUsed = number(sparkText, "Heap Memory: (\\d+)MB / (\\d+)MB", 1);
        Double heapMax = number(sparkText, "Heap Memory: (\\d+)MB / (\\d+)MB", 2);
        if (heapUsed != null && heapMax != null && heapMax > 0 && heapUsed / heapMax > 0.8) {
            long percent = Math.round(100 * heapUsed / heapMax);
            findings.add(new Finding("MEDIUM", "High heap usage: " + percent + "% in use",
                    "Heap Memory is " + heapUsed.longValue() + "MB of " + heapMax.longValue() + "MB",
                    "Raise the heap limit (-Xmx) or find what holds memory", "Longer garbage collection pauses and out-of-memory crashes"));
        }
        Matcher hot = Pattern.compile("(?m)^    (\\S+) \\([\\d.,]+ms, ([\\d.,]+)%\\)").matcher(sparkText);
        String hotMethod = null;
        double hotShare = 0;
        while (hot.find()) {
            double share = Double.parseDouble(hot.group(2).replace(',', '.'));
            if (share > hotShare) {
                hotMethod = hot.group(1);
                hotShare = share;
            }
        }
        if (hotMethod != null && hotShare >= 20) {
            findings.add(new Finding(hotShare >= 40 ? "HIGH" : "MEDIUM", "Hot method: " + hotMethod,
                    hotMethod + " takes " + hotShare + "% of the sampled time",
                    "Look at what calls " + hotMethod + " and make it run less often", "This method keeps using the tick's time"));
        }
        List<String> missing = new ArrayList<>();
        Matcher unavailable = Pattern.compile("(?m)^- (\\S+)$").matcher(
                sparkText.contains("--- UNAVAILABLE METRICS ---") ? sparkText.substring(sparkText.indexOf("--- UNAVAILABLE METRICS ---")) : "");
        while (unavailable.find()) {
            missing.add(unavailable.group(1));
        }

        int found = findings.size();
        if (findings.isEmpty()) {
            findings.add(new Finding("LOW", "No bottleneck found: the reported figures are within normal ranges",
                    "No figure in the profile is out of range", "None needed now; profile again under load", "Low"));
        }

        StringBuilder answer = new StringBuilder("## Summary\n");
        Matcher id = Pattern.compile("Profile ID: (\\S+)").matcher(sparkText);
        answer.append(id.find() ? "Profile " + id.group(1) : "The profile").append(": TPS ")
                .append(tps != null ? tps : "not reported").append(", heap ")
                .append(heapMax != null && heapMax > 0 ? heapUsed.longValue() + "MB of " + heapMax.longValue() + "MB" : "not reported")
                .append(", ").append(found).append(" issue(s) found.\n\n## Detected Issues\n");
        findings.forEach(f -> answer.append("- [").append(f.severity()).append("] ").append(f.title()).append('\n'));
        answer.append("\n## Evidence\n");
        findings.forEach(f -> answer.append("- ").append(f.evidence()).append('\n'));
        answer.append("\n## Recommended Fixes\n");
        findings.forEach(f -> answer.append("- ").append(f.fix()).append('\n'));
        answer.append("\n## Risk if Ignored\n");
        findings.forEach(f -> answer.append("- ").append(f.risk()).append('\n'));
        answer.append("\n## Assumptions\n")
                .append(missing.isEmpty() ? "None" : "Not in the profile, so not judged: " + String.join(", ", missing)).append('\n');
        return answer.toString();
    }

    private static Double number(String text, String regex, int group) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? Double.valueOf(matcher.group(group).replace(',', '.')) : null;
    }

    private void handleWebhook(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        webhookBodies.add(body);
        System.out.println("Webhook " + exchange.getRequestURI().getPath() + " got: " + body);
        // A path of /status/NNN answers with that HTTP status, to show the plug-in's retries.
        Matcher status = Pattern.compile("/status/(\\d{3})").matcher(exchange.getRequestURI().getPath());
        send(exchange, status.matches() ? Integer.parseInt(status.group(1)) : 204, "");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
