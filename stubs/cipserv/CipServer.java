/*
 * Serves a handful of .php pages under /cipserv/ from one HttpServer handler, which merges the raw
 * query string and the request body into a single decoded form map and picks the reply by the page
 * name after that prefix. An inserzione is listed only when the opz flag for its topic is '1', its
 * place is among the dash-separated loc values and its code is not among those in escinserz.
 * register.php must first see oper=reg for a uniqueid before a profile update for that id is
 * stored instead of answered NOREG. Each adhesion adds its id to the shared set, whose size goes
 * back in the reply, and unknown pages get status 404.
 */
package cipserv;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CIP server that the app talks to, JDK only, on 127.0.0.1. Its topics and
 * inserzioni come from argomenti.txt and inserzioni.txt beside it (read from stubs/cipserv under
 * the working folder); the devices, profiles and adhesions it is sent are kept in memory.
 * Alone: java stubs/cipserv/CipServer.java PORT (from the project folder).
 */
public class CipServer {

    /** Per device id (uniqueid): what register.php was sent for it. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** Device ids that sent oper=aderisco. */
    public final Set<String> adhesions = ConcurrentHashMap.newKeySet();

    private final List<String[]> topics = new ArrayList<>();
    private final List<String[]> inserzioni = new ArrayList<>();
    private final HttpServer server;

    public CipServer(int port) throws IOException {
        Path data = Paths.get("stubs", "cipserv");
        for (String line : Files.readAllLines(data.resolve("argomenti.txt"), StandardCharsets.UTF_8)) {
            topics.add(line.split("\\|"));
        }
        // Flag i of opz belongs to the i-th topic in name order, as the app sends them.
        topics.sort(Comparator.comparing(topic -> topic[1]));
        for (String line : Files.readAllLines(data.resolve("inserzioni.txt"), StandardCharsets.UTF_8)) {
            inserzioni.add(line.split("\\|"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cipserv/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm((query == null ? "" : query) + "&" + body);
        String page = exchange.getRequestURI().getPath().substring("/cipserv/".length());
        System.out.println(exchange.getRequestMethod() + " " + page + " " + form);
        int status = 200;
        String answer;
        switch (page) {
            case "elencoargomenticli.php":
                answer = "argomenti".equals(form.get("action")) ? topicsJson() : "ERR";
                break;
            case "recuperainserzioni.php":
                answer = inserzioniJson(form);
                break;
            case "register.php":
                answer = register(form);
                break;
            case "gradimentoinserzione.php":
                answer = adhere(form);
                break;
            case "visinserzmob.php":
                String[] inserzione = findInserzione(form.get("var1"));
                if (inserzione == null) {
                    status = 404;
                    answer = "Inserzione non trovata";
                } else {
                    answer = "<html><head><meta charset=\"utf-8\"></head><body><h2>" + inserzione[6] + "</h2><p>"
                            + inserzione[7] + "</p><p>" + inserzione[3] + ", allerta " + inserzione[8]
                            + "</p><p>Scade il " + inserzione[5] + "</p></body></html>";
                }
                break;
            default:
                status = 404;
                answer = "Pagina non trovata";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (page.equals("visinserzmob.php") ? "text/html" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decodes a form body; empty pieces, such as the one after Volley's trailing '&', are skipped. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private String topicsJson() {
        List<String> items = new ArrayList<>();
        for (String[] topic : topics) {
            items.add("{\"id\":" + json(topic[0]) + ",\"argomento\":" + json(topic[1]) + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    private String inserzioniJson(Map<String, String> form) {
        String flags = form.getOrDefault("opz", "");
        List<String> places = Arrays.asList(form.getOrDefault("loc", "").split("-"));
        List<String> excluded = Arrays.asList(form.getOrDefault("escinserz", "").split("-"));
        List<String> chosenTopics = new ArrayList<>();
        for (int i = 0; i < topics.size() && i < flags.length(); i++) {
            if (flags.charAt(i) == '1') {
                chosenTopics.add(topics.get(i)[0]);
            }
        }
        List<String> items = new ArrayList<>();
        for (String[] ins : inserzioni) {
            if (chosenTopics.contains(ins[1]) && places.contains(ins[2]) && !excluded.contains(ins[0])) {
                items.add("{\"dtinserim\":" + json(ins[4]) + ",\"cod_inserz\":" + json(ins[0])
                        + ",\"tit\":" + json(ins[6] + ";" + ins[7] + ";" + ins[3] + ";" + ins[8])
                        + ",\"dtscad\":" + json(ins[5]) + ",\"img\":" + json(ins[8]) + "}");
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    private String register(Map<String, String> form) {
        String device = form.get("uniqueid");
        String oper = form.get("oper");
        if ("reg".equals(oper)) {
            Map<String, String> held = devices.computeIfAbsent(device, id -> new ConcurrentHashMap<>());
            if (!"-".equals(form.get("regId"))) {
                held.put("regId", form.get("regId"));
            }
            held.put("argomenti", form.get("argomenti"));
            held.put("aree_interesse", form.get("aree_interesse"));
            return "OK";
        }
        if ("regut_98310A".equals(oper)) {
            Map<String, String> held = devices.get(device);
            if (held == null) {
                return "NOREG";
            }
            for (String field : new String[]{"nome", "cog", "indi", "mail", "cel1", "telefono", "naz", "loc"}) {
                held.put(field, form.get(field));
            }
            return "UPD";
        }
        return "ERR";
    }

    private String adhere(Map<String, String> form) {
        if (!"aderisco".equals(form.get("oper"))) {
            return "ERR";
        }
        adhesions.add(form.get("uniqueid"));
        Map<String, String> held = devices.get(form.get("uniqueid"));
        String who = held != null && held.containsKey("nome") ? held.get("nome") : "dispositivo " + form.get("uniqueid");
        return "Grazie " + who + ", adesione registrata. Aderenti: " + adhesions.size();
    }

    private String[] findInserzione(String code) {
        for (String[] ins : inserzioni) {
            if (ins[0].equals(code)) {
                return ins;
            }
        }
        return null;
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        CipServer server = new CipServer(Integer.parseInt(args[0]));
        System.out.println("CIP server on http://127.0.0.1:" + server.port() + "/");
    }
}
