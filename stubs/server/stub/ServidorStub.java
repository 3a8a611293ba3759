// Stand-in for the two servers the app talks to and that can't be reached here: the update server
// (downloads.example) and the Google Places web service (maps.googleapis.com). One small HTTPS server
// on this machine, not part of the app: a hosts file and a trust store (see the README) point both
// names at it. It serves the update files from a folder and answers the Places autocomplete and
// details from a data file (name;lat;lng a line).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorStub {
    private final HttpsServer server;
    private final Path carpeta;
    private final List<String> lugares;

    public ServidorStub(Path carpeta, Path lugares, Path keyStore, String password, int puerto) throws Exception {
        this.carpeta = carpeta;
        this.lugares = Files.readAllLines(lugares, StandardCharsets.UTF_8);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/FakeGPS360/", this::archivo);
        server.createContext("/maps/api/place/autocomplete/json", this::autocompletar);
        server.createContext("/maps/api/place/details/json", this::detalle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void archivo(HttpExchange ex) throws IOException {
        Path file = carpeta.resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
        if (Files.isRegularFile(file)) {
            responde(ex, 200, Files.readAllBytes(file));
        } else {
            responde(ex, 404, new byte[0]);
        }
    }

    // Los lugares cuyo nombre contiene el texto buscado, sin importar mayusculas
    private void autocompletar(HttpExchange ex) throws IOException {
        // Only input is read, so no key is needed and an empty or missing input lists every place;
        // the real service rejects both.
        String input = parametros(ex).getOrDefault("input", "").toLowerCase();
        StringBuilder json = new StringBuilder("{\"status\":\"OK\",\"predictions\":[");
        for (int i = 0; i < lugares.size(); i++) {
            String nombre = lugares.get(i).split(";")[0];
            if (nombre.toLowerCase().contains(input)) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",");
                // Each prediction has only description and reference, the line index that detalle
                // looks up; the real service sends more fields, such as place_id.
                json.append("{\"description\":\"").append(nombre.replace("\"", "\\\"")).append("\",\"reference\":\"").append(i).append("\"}");
            }
        }
        responde(ex, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void detalle(HttpExchange ex) throws IOException {
        int i;
        try {
            i = Integer.parseInt(parametros(ex).get("reference"));
        } catch (NumberFormatException e) {
            i = -1;
        }
        if (i < 0 || i >= lugares.size()) {
            // Answers HTTP 404; the real service answers HTTP 200 and puts NOT_FOUND only in
            // status.
            responde(ex, 404, "{\"status\":\"NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] lugar = lugares.get(i).split(";");
        // The result holds only geometry.location; the real details answer carries many more
        // fields, such as name and address.
        String json = "{\"status\":\"OK\",\"result\":{\"geometry\":{\"location\":{\"lat\":" + lugar[1] + ",\"lng\":" + lugar[2] + "}}}}";
        responde(ex, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parametros(HttpExchange ex) {
        Map<String, String> parametros = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String par : query == null ? new String[0] : query.split("&")) {
            String[] kv = par.split("=", 2);
            parametros.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return parametros;
    }

    private static void responde(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // java -cp target/test-classes stub.ServidorStub <carpeta de descargas> [lugares.csv] [puerto]
    public static void main(String[] args) throws Exception {
        new ServidorStub(Paths.get(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/server/lugares.csv"),
                Paths.get("target/stub.p12"), "changeit", args.length > 2 ? Integer.parseInt(args[2]) : 443);
    }
}
