/*
 * One HTTP request to the eKYC service, built by chained setters and sent by execute: a POST
 * with a JSON body, or multipart/form-data with form fields, JPEG image parts ("image", or
 * "frontImage" and "backImage") and a video part ("video"). The request runs on a background
 * thread and the callback is delivered on the main looper, after the reply listener that the
 * service which built the request may set. An I/O failure or a reply outside 2xx
 * goes to onError with the reply's message.
 */
package com.obrarel.ekyc110_service.urlconnect;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Each instance carries one request: the setters only fill fields, and execute hands them to a new
 * thread, so every setter must run before execute and none after it.
 */
public class ConnectUtil {

    /**
     * Insertion order is kept, so headers go out in the order they were added; adding the same
     * name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> formData = new LinkedHashMap<>();
    /**
     * The part name is the key, so setMultipartFormImage and setMultipartFormImages can be
     * combined into up to three image parts, and a repeated call replaces the earlier bytes.
     */
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private String url;
    /**
     * This is false until asJsonObject is called, so by default the reply reaches the callback as
     * a String.
     */
    private boolean jsonResult;
    /**
     * The JSON body is sent only when there are no form fields, images or video; otherwise
     * request() takes the multipart branch and never writes it.
     */
    private JsonObject jsonBody;
    private File video;
    private ConnectUtilCallback callback;
    /**
     * On the main looper this runs before the callback, and only for a successful reply: execute
     * never passes errors to it.
     */
    private Consumer<Object> replyListener;

    public ConnectUtil addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public ConnectUtil asJsonObject() {
        jsonResult = true;
        return this;
    }

    public ConnectUtil asString() {
        jsonResult = false;
        return this;
    }

    public ConnectUtil load(String url) {
        this.url = url;
        return this;
    }

    public ConnectUtil setJsonObjectBody(JsonObject body) {
        jsonBody = body;
        return this;
    }

    /**
     * Merged with putAll, so a key that is given twice keeps the later value; fields are written
     * in the order they were first added.
     */
    public ConnectUtil setMultipartFormData(Map<String, String> data) {
        formData.putAll(data);
        return this;
    }

    public ConnectUtil setMultipartFormImage(byte[] image) {
        images.put("image", image);
        return this;
    }

    public ConnectUtil setMultipartFormImages(byte[] front, byte[] back) {
        images.put("frontImage", front);
        images.put("backImage", back);
        return this;
    }

    /**
     * The file is not read here; request() reads all of its bytes into memory when it writes the
     * part.
     */
    public ConnectUtil setMultipartFormDataAndVideo(Map<String, String> data, File video) {
        formData.putAll(data);
        this.video = video;
        return this;
    }

    public ConnectUtil setCallback(ConnectUtilCallback callback) {
        this.callback = callback;
        return this;
    }

    public ConnectUtil setReplyListener(Consumer<Object> listener) {
        replyListener = listener;
        return this;
    }

    /**
     * A new thread and a main-looper Handler are created per call. With asJsonObject, a body that
     * is not a JSON object throws while being parsed or converted, and that throw goes to onError
     * the same way an HTTP failure does.
     */
    public void execute() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String body = request();
                Object result = jsonResult ? JsonParser.parseString(body).getAsJsonObject() : body;
                // Posting the delivery lets the listener and the callback touch views, which
                // Android allows only on the main thread.
                main.post(() -> {
                    if (replyListener != null) replyListener.accept(result);
                    if (callback != null) callback.onCompleted(result);
                });
            } catch (Exception e) {
                // With no callback set, the failure is dropped.
                if (callback != null) main.post(() -> callback.onError(e));
            }
        }).start();
    }

    private String request() throws IOException, ConnectUtilException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Every request is a POST, whichever body it carries.
            connection.setRequestMethod("POST");
            // setDoOutput must come before getOutputStream, which needs it to send a body.
            connection.setDoOutput(true);
            // Custom headers go on first, so the Content-Type set below replaces any Content-Type
            // given through addHeader.
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            // With nothing set at all, the multipart branch runs, and the body is just the closing
            // delimiter "------<uuid>--\r\n".
            if (jsonBody != null && formData.isEmpty() && images.isEmpty() && video == null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                // A random UUID makes it unlikely that the boundary shows up inside any part's
                // bytes.
                String boundary = "----" + UUID.randomUUID();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = connection.getOutputStream()) {
                    // Parts are written in a fixed order: form fields, then images, then the
                    // video.
                    for (Map.Entry<String, String> field : formData.entrySet())
                        writePart(out, boundary, field.getKey(), null, null, field.getValue().getBytes(StandardCharsets.UTF_8));
                    for (Map.Entry<String, byte[]> image : images.entrySet())
                        writePart(out, boundary, image.getKey(), image.getKey() + ".jpg", "image/jpeg", image.getValue());
                    if (video != null)
                        writePart(out, boundary, "video", video.getName(), "video/mp4", Files.readAllBytes(video.toPath()));
                    // The closing delimiter is the boundary between "--" and "--"; without it the
                    // server cannot tell that the last part has ended.
                    out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and blocks this background thread until the status
            // line arrives.
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // A failing reply has its body in the error stream, which may be null; read turns null
            // into "".
            String body = read(ok ? connection.getInputStream() : connection.getErrorStream());
            // For example, a 400 reply gives the message "400 Bad Request: " followed by the reply
            // body.
            if (!ok) throw new ConnectUtilException(code + " " + connection.getResponseMessage() + ": " + body);
            return body;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * For a field a=b and boundary B this writes "--B\r\nContent-Disposition: form-data;
     * name=\"a\"\r\n\r\nb\r\n". A file name adds the filename attribute, and a type adds a
     * Content-Type line.
     */
    private static void writePart(OutputStream out, String boundary, String name, String fileName, String type, byte[] content) throws IOException {
        StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) head.append("; filename=\"").append(fileName).append('"');
        head.append("\r\n");
        if (type != null) head.append("Content-Type: ").append(type).append("\r\n");
        // The blank line made by this last "\r\n" separates the part's headers from its content.
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The stream is closed by try-with-resources, and the whole body is buffered before being
     * decoded as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            stream.transferTo(buffer);
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }
}
