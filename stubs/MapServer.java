/*
 * Stand-in for the satellite static-map web service that MapSurfaceView fetches its tiles from
 * (GET /staticmap/v5/map?size=S,S@2x&type=sat&center=LAT,LON&zoom=Z&format=png&key=...). That
 * service can't be reached here, so this small JDK-only server answers the same request with a
 * plain image: a PNG of (size x scale) pixels a side in one solid colour that depends on the
 * centre, so neighbouring tiles differ. A request without size, center or zoom gets 400.
 *
 * Run: java stubs/MapServer.java PORT
 * The app reaches it unchanged through the JVM's HTTP proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): the request line then carries the full URL
 * and the server routes it by its path.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class MapServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/staticmap/v5/map", MapServer::map);
        server.start();
        System.out.println("map stand-in listening on 127.0.0.1:" + port);
    }

    private static void map(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body;
        try {
            // size=W,H@2x : W pixels a side, times the scale after '@'
            String size = query.get("size");
            String[] sizeScale = size.split("@");
            int side = Integer.parseInt(sizeScale[0].split(",")[0]);
            int scale = sizeScale.length > 1 ? Integer.parseInt(sizeScale[1].replace("x", "")) : 1;
            String[] center = query.get("center").split(",");
            double lat = Double.parseDouble(center[0]);
            double lon = Double.parseDouble(center[1]);
            Integer.parseInt(query.get("zoom"));
            body = tile(side * scale, lat, lon);
        } catch (RuntimeException e) {
            byte[] message = "size, center and zoom are required\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, message.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(message);
            }
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * One solid colour per centre: the fifth decimals of the centre pick hue and brightness.
     */
    private static byte[] tile(int side, double lat, double lon) throws IOException {
        long key = Math.round(lat * 100000) * 31 + Math.round(lon * 100000);
        float hue = Math.floorMod(key, 360) / 360f;
        Color colour = Color.getHSBColor(hue, 0.6f, 0.45f + Math.floorMod(key / 360, 4) * 0.1f);
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, side, side);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
