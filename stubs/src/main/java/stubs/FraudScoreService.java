// Stand-in for the fraud-score web service, on 127.0.0.1: GET /api/json/ip/<key>/<ip> answers the
// score given for that ip (as ip=score), 0 for any other, and a failure for a wrong key.
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class FraudScoreService {
    public static HttpServer start(int port, String key, String... scores) throws IOException {
        Map<String, String> scoreOfIp = new HashMap<>();
        for (String score : scores) {
            scoreOfIp.put(score.split("=")[0], score.split("=")[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/json/ip/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            // Only success, message and fraud_score are sent, and an address not given to start
            // scores 0, whereas the IPQualityScore service computes a score and returns many more
            // fields.
            byte[] body = (path.length == 6 && path[4].equals(key)
                    ? "{\"success\":true,\"message\":\"Success\",\"fraud_score\":" + scoreOfIp.getOrDefault(path[5], "0") + "}"
                    : "{\"success\":false,\"message\":\"Invalid key\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("api-url: http://127.0.0.1:" + server.getAddress().getPort() + "/api/json/ip/" + args[1] + "/");
    }
}
