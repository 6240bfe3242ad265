/*
 * Each test copies the built jar into a fresh plug-in folder, runs the class named by standIn as a
 * child JVM on that folder and any addresses, and checks its combined output. A run with no
 * addresses only enables and disables the plug-in, which writes config.yml, so tests run once
 * before editing that file. The local fraud-score service is shared by every test of a class and
 * started once per class.
 */
package me.dalbetix.abc.antibadconnections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpServer;

import stubs.FraudScoreService;

// The cases both plug-ins pass: the packaged jar in a stand-in proxy or server, started as its
// own process, and the fraud-score stand-in.
abstract class PreLoginCases {
    /**
     * The api-url a fresh config.yml holds; useService swaps this exact text, and if it is not
     * found, replace leaves the file unchanged.
     */
    static final String DEFAULT_URL = "https://ipqualityscore.com/api/json/ip/YOUR_API_KEY/";
    static HttpServer service;
    final String standIn;
    final String refused;

    @TempDir
    Path plugins;

    // refused: what the stand-in prints before a refusal.
    PreLoginCases(String standIn, String refused) {
        this.standIn = standIn;
        this.refused = refused;
    }

    @BeforeAll
    static void startService() throws IOException {
        service = FraudScoreService.start(0, "KEY", "127.0.0.1=99", "203.0.113.74=74", "203.0.113.75=75", "2001:db8:0:0:0:0:0:1=75");
        // Sends status 500 with no body, so the plug-in gets no JSON to read.
        service.createContext("/empty/", exchange -> exchange.sendResponseHeaders(500, -1));
    }

    @AfterAll
    static void stopService() {
        service.stop(0);
    }

    @BeforeEach
    void installJar() throws IOException {
        Files.copy(Paths.get("target/AntiBadConnections.jar"), plugins.resolve("AntiBadConnections.jar"));
    }

    String run(String... ips) throws IOException {
        // Uses the running JVM and the test class path so the stub classes and libraries load;
        // stderr is merged so plug-in stack traces reach the returned text.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), standIn, plugins.toString());
        builder.command().addAll(List.of(ips));
        // readAllBytes returns only when the child closes its output, normally when it exits.
        return new String(builder.redirectErrorStream(true).start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void assertShows(String out, String... texts) {
        for (String text : texts) {
            assertTrue(out.contains(text), out);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + service.getAddress().getPort() + path;
    }

    void edit(String from, String to) throws IOException {
        Path config = plugins.resolve("AntiBadConnections/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    void useService(String path) throws IOException {
        // An empty run makes the plug-in write config.yml, which edit needs to exist.
        run();
        edit(DEFAULT_URL, url(path));
    }

    @Test
    void enableWritesDefaultConfigAndDisableIsShown() throws IOException {
        assertShows(run(), "Enabled §6AntiBadConnections", "Disabled §6AntiBadConnections");
        assertEquals(Map.of("Prefix", "&6AntiBadConnections", "kick-message", "&bVPN/Proxy detected!", "reconnect-message", "&bPlease reconnect!", "api-url", DEFAULT_URL),
                new Yaml().load(Files.readString(plugins.resolve("AntiBadConnections/config.yml"))));
    }

    @Test
    void scoreBandsDecideAndLoopbackIsNotLookedUp() throws IOException {
        useService("/api/json/ip/KEY/");
        // 2001:db8::1 is listed only as 2001:db8:0:0:0:0:0:1, the form InetAddress.getHostAddress
        // gives, so it is refused at 75, while 74 is logged but let in.
        String out = run("127.0.0.1", "203.0.113.1", "203.0.113.74", "203.0.113.75", "2001:db8::1");
        assertShows(out, "127.0.0.1 let in", "203.0.113.1 let in", "203.0.113.74 let in",
                "203.0.113.74 §bHas triggered AniBadConnections, §eDetection LVL: §674",
                "203.0.113.75 §bHas triggered AniBadConnections, §cDetection LVL: §675",
                "203.0.113.75 " + refused + "§6AntiBadConnections\n§bVPN/Proxy detected!", "2001:db8::1 " + refused);
        assertFalse(out.contains("203.0.113.1 §b"), out);
    }

    @Test
    void wrongKeyAndUnparsableReplyAskToReconnect() throws IOException {
        String reconnect = "203.0.113.1 " + refused + "§6AntiBadConnections\n§bPlease reconnect!";
        // Three failures in turn: a wrong key answers success false, /unserved/ has no handler,
        // and /empty/ sends 500; each edit swaps the URL set by the step before.
        useService("/api/json/ip/WRONG/");
        assertShows(run("203.0.113.1"), reconnect);
        edit(url("/api/json/ip/WRONG/"), url("/unserved/"));
        assertShows(run("203.0.113.1"), reconnect);
        edit(url("/unserved/"), url("/empty/"));
        assertShows(run("203.0.113.1"), reconnect);
    }

    @Test
    void editedMessagesAreUsed() throws IOException {
        useService("/api/json/ip/KEY/");
        edit("&6AntiBadConnections", "&cGuard");
        edit("&bVPN/Proxy detected!", "&eNo proxies");
        assertShows(run("203.0.113.75"), "203.0.113.75 " + refused + "§cGuard\n§eNo proxies");
    }
}
