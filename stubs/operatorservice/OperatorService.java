/*
 * Stand-in for the operator look-up web service, which can't be had here. It answers
 * GET /operator?msisdn=N (other query parameters, such as key, are ignored) with
 * {"provider": code, "providername": name}, found by the longest number prefix in the data file
 * beside it (prefixes.csv: prefix,code,name; codes as in res/xml/operators.xml). A number it can't
 * place gets 404, a request without msisdn gets 400. It listens on this machine only.
 *
 * Start from the project's root:  java stubs/operatorservice/OperatorService.java [port] [data file]
 */
package operatorservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class OperatorService {
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_DATA = "stubs/operatorservice/prefixes.csv";

    /** prefix (country code 48 and national digits) to {code, name} */
    private final Map<String, String[]> prefixes = new HashMap<>();

    public OperatorService(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] cols = line.trim().split(",", 3);
            if (cols.length == 3 && !line.startsWith("#")) {
                prefixes.put(cols[0].trim(), new String[] { cols[1].trim(), cols[2].trim() });
            }
        }
    }

    /** Starts the service on the loopback address and returns the running server. */
    public static HttpServer start(int port, Path data) throws IOException {
        OperatorService service = new OperatorService(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/operator", service::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
        System.out.println("Operator service stand-in on http://localhost:" + port + "/operator");
    }

    /** The operator {code, name} of a number, or null when no prefix matches. */
    public String[] lookUp(String msisdn) {
        String digits = msisdn.replaceAll("[^0-9]", "");
        if (digits.startsWith("00")) {
            digits = digits.substring(2);
        }
        if (digits.length() == 9) {
            digits = "48" + digits;
        }
        for (int len = digits.length(); len > 0; len--) {
            String[] operator = prefixes.get(digits.substring(0, len));
            if (operator != null) {
                return operator;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String msisdn = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("msisdn")) {
                msisdn = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        if (msisdn == null) {
            reply(exchange, 400, "{\"error\": \"msisdn missing\"}");
            return;
        }
        String[] operator = lookUp(msisdn);
        if (operator == null) {
            reply(exchange, 404, "{\"error\": \"unknown number\"}");
        } else {
            reply(exchange, 200, "{\"provider\": \"" + operator[0] + "\", \"providername\": \"" + operator[1] + "\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
