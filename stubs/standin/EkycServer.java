/*
 * Stand-in for the remote eKYC web service, which is not here: a small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1 on a free port, serving the paths that EkycApi names.
 * Every answer is worked out from the request:
 * - a missing or other bearer token gets 401;
 * - ekyc/session issues a random session id (and, with isNeedIDDocInfo, which ID types need a
 *   back image); every reply carries meta.reqId, which the session keeps; completion answers
 *   which of the ids it is sent (ocrMykadFrontReqId, ocrMykadBackReqId, frReqId) the session
 *   issued, and ends the session; an unknown session id is refused;
 * - ekyc/id/{type}, ekyc/ocr/mykad and ekyc/ocr/passport decode each JPEG: an ID is valid (a
 *   passport has valid check digits) when the image is at least 200x120 and not one flat colour;
 *   the session keeps the document image;
 * - ekyc/face, ekyc/face/video and face/liveness match the face (the first JPEG frame of a video)
 *   with the kept document by the mean colour of their skin-tone pixels; liveness is a video part
 *   that is present and not empty.
 * Start it with start(apiKey); url() is the base URL for ObraRelApp.init.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class EkycServer {

    private static final class Session {
        final List<String> reqIds = new ArrayList<>();
        BufferedImage document;
    }

    private final String apiKey;
    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private EkycServer(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static EkycServer start(String apiKey) throws IOException {
        return new EkycServer(apiKey);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonObject reply;
        int code = 200;
        if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            reply = error(401, "Unauthorized");
        } else {
            try {
                reply = answer(path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } catch (RuntimeException e) {
                code = 400;
                reply = error(400, "Bad request: " + e.getMessage());
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JsonObject answer(String path, String contentType, byte[] body) {
        String reqId = UUID.randomUUID().toString();
        if (path.equals("ekyc/session"))
            return newSession(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(), reqId);
        if (path.equals("ekyc/session/completion")) {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String sessionId = request.has("sessionId") ? request.get("sessionId").getAsString() : null;
            Session session = sessionId == null ? null : sessions.remove(sessionId);
            if (session == null) return error(404, "Invalid session");
            JsonObject data = new JsonObject();
            data.addProperty("sessionId", sessionId);
            List<String> linked = new ArrayList<>();
            for (String field : new String[]{"ocrMykadFrontReqId", "ocrMykadBackReqId", "frReqId"}) {
                JsonElement id = request.get(field);
                if (id != null && !id.isJsonNull() && session.reqIds.contains(id.getAsString()))
                    linked.add(id.getAsString());
            }
            data.add("reqIds", new com.google.gson.Gson().toJsonTree(linked));
            return success(data, reqId);
        }
        Map<String, byte[]> parts = multipart(contentType, body);
        String sessionId = text(parts.get("sessionId"));
        Session session = sessionId == null ? null : sessions.get(sessionId);
        boolean faceLiveness = path.equals("face/liveness");
        if (session == null && !faceLiveness) return error(404, "Invalid session");
        if (session != null) session.reqIds.add(reqId);
        JsonObject reply;
        if (path.startsWith("ekyc/id/") || path.startsWith("ekyc/ocr/"))
            reply = ocr(path.substring(path.lastIndexOf('/') + 1), parts, session, reqId);
        else if (path.equals("ekyc/face"))
            reply = face(session, parts.get("image"), reqId);
        else if (path.equals("ekyc/face/video") || faceLiveness)
            reply = video(session, sessionId, parts.get("video"), reqId);
        else
            return error(404, "Unknown path " + path);
        return reply;
    }

    private JsonObject newSession(JsonObject request, String reqId) {
        if (!request.has("appName") || !request.has("device"))
            return error(400, "appName and device are required");
        String sessionId = UUID.randomUUID().toString();
        Session session = new Session();
        session.reqIds.add(reqId);
        sessions.put(sessionId, session);
        JsonObject data = new JsonObject();
        data.addProperty("sessionId", sessionId);
        if (request.has("isNeedIDDocInfo") && request.get("isNeedIDDocInfo").getAsBoolean()) {
            // ID types not named here need a back image too.
            JsonObject backRequired = new JsonObject();
            backRequired.addProperty("mykad", true);
            backRequired.addProperty("passport", false);
            data.add("isBackRequired", backRequired);
        }
        if (request.has("extraParam")) data.add("extraParam", request.get("extraParam"));
        return success(data, reqId);
    }

    private JsonObject ocr(String type, Map<String, byte[]> parts, Session session, String reqId) {
        boolean passport = type.equals("passport");
        String validName = passport ? "validCheckDigits" : "isValid";
        JsonObject data = new JsonObject();
        if (parts.containsKey("frontImage") && parts.containsKey("backImage")) {
            BufferedImage front = decode(parts.get("frontImage")), back = decode(parts.get("backImage"));
            if (front == null || back == null) return error(422, "Image cannot be decoded");
            data.add("frontID", document(type, "FRONT", validName, front));
            data.add("backID", document(type, "BACK", validName, back));
            session.document = front;
        } else {
            BufferedImage image = decode(parts.get("image"));
            if (image == null) return error(422, "Image cannot be decoded");
            String side = parts.containsKey("type") && text(parts.get("type")).length() > 0 ? text(parts.get("type")) : "FRONT";
            data = document(type, side, validName, image);
            if (!side.equalsIgnoreCase("BACK")) session.document = image;
        }
        return success(data, reqId);
    }

    private static JsonObject document(String type, String side, String validName, BufferedImage image) {
        JsonObject data = new JsonObject();
        data.addProperty("documentType", type);
        data.addProperty("side", side);
        data.addProperty("width", image.getWidth());
        data.addProperty("height", image.getHeight());
        data.addProperty(validName, image.getWidth() * image.getHeight() >= 200 * 120 && !isFlat(image));
        return data;
    }

    private static JsonObject face(Session session, byte[] selfie, String reqId) {
        BufferedImage image = decode(selfie);
        if (image == null) return error(422, "Image cannot be decoded");
        JsonObject data = new JsonObject();
        data.addProperty("faceIsMatch", session.document != null && facesMatch(session.document, image));
        return success(data, reqId);
    }

    private static JsonObject video(Session session, String sessionId, byte[] video, String reqId) {
        boolean liveness = video != null && video.length > 0;
        BufferedImage frame = liveness ? decode(video) : null;
        boolean match = session != null && session.document != null && frame != null && facesMatch(session.document, frame);
        JsonObject data = new JsonObject();
        data.addProperty("livenessDetected", liveness);
        data.addProperty("faceIsMatch", match);
        data.addProperty("ekycAcceptanceStatus", liveness && match ? 2 : 3);
        JsonObject reply = success(data, reqId);
        if (sessionId != null) reply.addProperty("sessionId", sessionId);
        return reply;
    }

    private static BufferedImage decode(byte[] bytes) {
        if (bytes == null) return null;
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isFlat(BufferedImage image) {
        int first = image.getRGB(0, 0) & 0xffffff;
        for (int y = 0; y < image.getHeight(); y += 4)
            for (int x = 0; x < image.getWidth(); x += 4)
                if (colourDistance(first, image.getRGB(x, y)) > 24) return false;
        return true;
    }

    /** Mean colour of the skin-tone pixels, or null when they are under 1 % of the image. */
    private static double[] skinColour(BufferedImage image) {
        double[] sum = new double[3];
        int count = 0, total = 0;
        for (int y = 0; y < image.getHeight(); y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2, total++) {
                int c = image.getRGB(x, y);
                if (!FaceFinder.isSkin(c)) continue;
                sum[0] += (c >> 16) & 0xff;
                sum[1] += (c >> 8) & 0xff;
                sum[2] += c & 0xff;
                count++;
            }
        }
        if (count == 0 || count < total / 100) return null;
        return new double[]{sum[0] / count, sum[1] / count, sum[2] / count};
    }

    static boolean facesMatch(BufferedImage document, BufferedImage selfie) {
        double[] a = skinColour(document), b = skinColour(selfie);
        if (a == null || b == null) return false;
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2)) < 40;
    }

    private static int colourDistance(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
    }

    private static JsonObject success(JsonObject data, String reqId) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.add("data", data);
        reply.add("meta", meta(reqId));
        return reply;
    }

    private static JsonObject error(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "error");
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        reply.add("meta", meta(UUID.randomUUID().toString()));
        return reply;
    }

    private static JsonObject meta(String reqId) {
        JsonObject meta = new JsonObject();
        meta.addProperty("reqId", reqId);
        return meta;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return parts;
        byte[] delimiter = ("--" + contentType.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headStart);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int nameAt = head.indexOf("name=\"") + 6;
            String name = head.substring(nameAt, head.indexOf('"', nameAt));
            byte[] content = new byte[next - 2 - (headEnd + 4)];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            parts.put(name, content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
