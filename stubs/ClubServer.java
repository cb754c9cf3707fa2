/*
 * Stand-in for the club server (a game's server, not rebuilt here). It answers
 * POST /api/club with {"action":"friendBadge","watch":<code>} by {"latest": ..., "kind": ...}
 * from the league activity file that it is given, one "code latest kind" line each, and 404 for
 * an unknown code. It makes a self-signed key for web.example and a trust store (password
 * valrevex) in the given folder, listens on port 443 and prints "ready".
 * Run: java stubs/ClubServer.java stubs/club.txt target/club
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ClubServer {
    private static final Pattern WATCH = Pattern.compile("\"action\"\\s*:\\s*\"friendBadge\".*\"watch\"\\s*:\\s*\"([a-f0-9]{32})\"");

    public static void main(String[] args) throws Exception {
        Map<String, String> activity = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3) activity.put(fields[0], "{\"latest\":" + Long.parseLong(fields[1]) + ",\"kind\":\"" + fields[2] + "\"}");
        }
        File folder = new File(args[1]);
        folder.mkdirs();
        for (String name : new String[] {"club.p12", "club.pem", "trust.p12"}) new File(folder, name).delete();
        keytool("-genkeypair", "-alias", "club", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=web.example", "-ext", "SAN=dns:web.example", "-storetype", "PKCS12",
            "-keystore", folder + "/club.p12", "-storepass", "valrevex");
        keytool("-exportcert", "-rfc", "-alias", "club", "-keystore", folder + "/club.p12", "-storepass", "valrevex", "-file", folder + "/club.pem");
        keytool("-importcert", "-noprompt", "-alias", "club", "-file", folder + "/club.pem", "-storetype", "PKCS12",
            "-keystore", folder + "/trust.p12", "-storepass", "valrevex");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(folder, "club.p12"))) { keys.load(in, "valrevex".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "valrevex".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/club", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher watch = WATCH.matcher(body);
            String answer = "POST".equals(exchange.getRequestMethod()) && watch.find() ? activity.get(watch.group(1)) : null;
            byte[] bytes = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("ready");
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool " + args[0]);
    }
}
