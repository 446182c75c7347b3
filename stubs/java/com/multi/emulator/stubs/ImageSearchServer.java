// Stands in for the image-search web API that ImageSearchTask calls (a custom search answering
// JSON with items[0].link) and for the image host behind that link. It serves the images of one
// folder: a search answers with the link of the first image (by name) whose name words all appear
// among the query's words, or with no items. Run: java ... ImageSearchServer <folder> <port>, then
// point the app at it with -Dimagesearch.address=http://127.0.0.1:<port>.
package com.multi.emulator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageSearchServer {
    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/customsearch/v1", exchange -> {
            String link = find(folder, query(exchange.getRequestURI().getRawQuery()));
            String items = link == null ? "[]" : "[{\"link\":\"http://"
                    + exchange.getRequestHeaders().getFirst("Host") + "/images/" + link + "\"}]";
            send(exchange, 200, ("{\"items\":" + items + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/images/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/images/".length());
            File file = new File(folder, name);
            if (file.isFile() && file.getParentFile().equals(folder))
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            else
                send(exchange, 404, new byte[0]);
        });
        server.start();
        return server;
    }

    private static String query(String rawQuery) throws UnsupportedEncodingException {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("q="))
                return URLDecoder.decode(pair.substring(2), "UTF-8");
        }
        return "";
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static String find(File folder, String query) throws UnsupportedEncodingException {
        String[] names = folder.list();
        if (names == null)
            return null;
        Arrays.sort(names);
        List<String> queryWords = words(query);
        for (String name : names) {
            int dot = name.lastIndexOf('.');
            List<String> nameWords = words(dot > 0 ? name.substring(0, dot) : name);
            if (!nameWords.isEmpty() && queryWords.containsAll(nameWords))
                return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
