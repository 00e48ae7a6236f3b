/*
 * Builds a loopback HTTP server whose single handler splits the URL-encoded form body, compares
 * its password with a map seeded from the FQDN:PASSWORD arguments and answers JSON with a result
 * of 1 or 0; that map and the set of signed-in IDs are shared by every request.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the VNET server, which is not rebuilt here: POST /api/login_check_json.php on
 * 127.0.0.1 with the form fields fqdn, password, new_password and query, for the accounts given at
 * its start. "login" checks the password and tells whether the ID has signed in before
 * (adat_running); "registration_pass" checks the password and stores new_password.
 * Run: java stubs/server/VnetServer.java PORT FQDN:PASSWORD...
 */
public class VnetServer {
    public static HttpServer start(int port, String... accounts) throws IOException {
        Map<String, String> passwords = new ConcurrentHashMap<>();
        for (String account : accounts) {
            int colon = account.indexOf(':');
            passwords.put(account.substring(0, colon), account.substring(colon + 1));
        }
        Set<String> signedIn = ConcurrentHashMap.newKeySet();
        InetAddress host = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/api/login_check_json.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    form.put(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair[1], UTF_8));
                }
            }
            String fqdn = form.getOrDefault("fqdn", "");
            boolean known = form.getOrDefault("password", "").equals(passwords.get(fqdn));
            String answer = "{\"result\":0}";
            if (known && "login".equals(form.get("query"))) {
                answer = "{\"result\":1,\"key\":\"" + UUID.randomUUID() + "\",\"ad_address\":\"" + host.getHostAddress()
                        + "\",\"adat_running\":\"" + (signedIn.add(fqdn) ? "0" : "1") + "\"}";
            } else if (known && "registration_pass".equals(form.get("query")) && form.containsKey("new_password")) {
                passwords.put(fqdn, form.get("new_password"));
                answer = "{\"result\":1}";
            }
            byte[] body = answer.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("VNET server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
