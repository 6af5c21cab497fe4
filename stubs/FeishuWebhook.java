/*
 * Stand-in for the Feishu group-bot webhook, an outside server: listens on localhost:8090, prints the
 * content.text of each JSON text message posted to it and answers 200.
 * Start it with: java stubs/FeishuWebhook.java
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class FeishuWebhook {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        server.createContext("/", exchange -> {
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("---- " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            System.out.println(text(json));
            byte[] answer = "{\"code\":0,\"msg\":\"success\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Feishu webhook stand-in listening on http://localhost:8090/");
    }

    /** The JSON string value of "text" in the message, unescaped, or the whole message if it has none. */
    static String text(String json) {
        int start = json.indexOf("\"text\":\"");
        if (start < 0) {
            return json;
        }
        StringBuilder out = new StringBuilder();
        for (int i = start + 8; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                c = json.charAt(++i);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u': c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; break;
                    default: break;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
