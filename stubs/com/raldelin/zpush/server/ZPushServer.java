/*
 * Stand-in for zPush's server, which can't be had here: a small HTTP server on 127.0.0.1 with the
 * two endpoints that the app calls. /zpush/go records a phone's registration id and device id;
 * /zpush/send relays a message to each participant's registration id through the push service.
 * Each relayed push is printed and kept (getPushes) so that the push service's part can deliver it
 * to that phone. Run: java stubs/com/raldelin/zpush/server/ZPushServer.java [port]
 */
package com.raldelin.zpush.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZPushServer {

    private final HttpServer http;

    /** registration id to device id of each registered phone */
    private final Map<String, String> phones = new ConcurrentHashMap<>();

    /** registration id to nickname */
    private final Map<String, String> nicks = new ConcurrentHashMap<>();

    /** each relayed push: registration id, message */
    private final List<String[]> pushes = new CopyOnWriteArrayList<>();

    public ZPushServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/zpush/go", exchange -> reply(exchange, go(form(exchange))));
        http.createContext("/zpush/send", exchange -> reply(exchange, send(form(exchange))));
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public List<String[]> getPushes() {
        return pushes;
    }

    public void stop() {
        http.stop(0);
    }

    /** Records the phone; it is welcomed when it first gives this nickname. */
    String go(Map<String, String> form) {
        String registrationId = form.getOrDefault("registrationid", "");
        String nick = form.getOrDefault("nick", "");
        System.out.println("go: " + registrationId + " device " + form.get("deviceid") + " version "
                + form.get("version") + " nick " + nick);
        phones.put(registrationId, form.getOrDefault("deviceid", ""));
        return nick.isEmpty() || nick.equals(nicks.put(registrationId, nick)) ? "OK"
                : "Message: Welcome to zPush, " + nick + "!";
    }

    /** Relays the message to every participant, or to none with ERROR when one isn't registered. */
    String send(Map<String, String> form) {
        String[] participants = form.getOrDefault("partecipants", "").split(",");
        for (String participant : participants) {
            if (!phones.containsKey(participant)) {
                System.out.println("send: no phone registered as " + participant);
                return "ERROR";
            }
        }
        for (String participant : participants) {
            System.out.println("push to " + participant + ": " + form.get("message"));
            pushes.add(new String[] { participant, form.get("message") });
        }
        return "OK";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ZPushServer server = new ZPushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("zPush server stand-in on http://127.0.0.1:" + server.getPort());
    }
}
