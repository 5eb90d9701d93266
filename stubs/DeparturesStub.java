/*
 * Stand-in for the live departures server that NRTimes calls (its HostURL); not the real service.
 * It answers from stubs/timetable.txt, for the three kinds of request the app makes:
 *   en/s/ldb/liveTrainsJson?...liveTrainsFrom=CODE...   {"trains":[[id,time,destination as HTML,status,"",link],...]}
 *   service/ldbboard/dep/CODE                           the station's departure board, as HTML
 *   service/details/ID                                  one train's page, as HTML (the link of its row)
 * Run: java stubs/DeparturesStub.java <port> [timetable], then start the app with -Dnrtimes.host=http://127.0.0.1:<port>/
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DeparturesStub {
    static final List<String[]> timetable = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/timetable.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) timetable.add(line.split("\\|"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", DeparturesStub::answer);
        server.start();
        System.out.println("DeparturesStub listening on port " + args[0]);
    }

    static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
        String body = null, type = "text/html";
        if (path.equals("/en/s/ldb/liveTrainsJson")) {
            StringBuilder json = new StringBuilder("{\"trains\":[");
            for (String[] train : trainsFrom(parameter(query, "liveTrainsFrom"))) {
                if (json.charAt(json.length() - 1) == ']') json.append(',');
                json.append('[').append(quote(train[0])).append(',').append(quote(train[2])).append(',')
                    .append(quote(html(train[3]))).append(',').append(quote(status(train))).append(",\"\",")
                    .append(quote("service/details/" + train[0])).append(']');
            }
            body = json.append("]}").toString();
            type = "application/json";
        } else if (path.startsWith("/service/ldbboard/dep/")) {
            String station = path.substring("/service/ldbboard/dep/".length());
            StringBuilder page = new StringBuilder("<html><body><h1>Departures from " + html(station) + "</h1><table>");
            for (String[] train : trainsFrom(station)) {
                page.append("<tr><td>").append(train[2]).append("</td><td><a href=\"/service/details/").append(train[0])
                    .append("\">").append(html(train[3])).append("</a></td><td>").append(status(train)).append("</td></tr>");
            }
            body = page.append("</table></body></html>").toString();
        } else if (path.startsWith("/service/details/")) {
            for (String[] train : timetable) {
                if (path.equals("/service/details/" + train[0])) {
                    body = "<html><body><h1>" + train[2] + " from " + train[1] + " to " + html(train[3]) + "</h1><p>"
                        + status(train) + "</p></body></html>";
                }
            }
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static List<String[]> trainsFrom(String station) {
        List<String[]> trains = new ArrayList<>();
        for (String[] train : timetable) if (train[1].equals(station)) trains.add(train);
        return trains;
    }

    static String status(String[] train) {
        return train[4].equals("0") ? "On time" : train[4] + " mins late";
    }

    static String parameter(String query, String name) {
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
