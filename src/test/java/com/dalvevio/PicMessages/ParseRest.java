package com.dalvevio.PicMessages;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reads and writes the Parse server of stubs/server directly, with the master key, so that tests
 * can put data on the server and read back what the app saved.
 */
public class ParseRest {

    /**
     * The stub server on this machine; each path below is relative to it.
     */
    static final String SERVER = "http://127.0.0.1:1337/";

    /** POST /parse/{path} with a JSON body; returns the JSON answer. */
    public static JSONObject post(String path, String json) throws Exception {
        return new JSONObject(new String(call("POST", "parse/" + path, "application/json", json.getBytes("UTF-8")), "UTF-8"));
    }

    public static JSONObject put(String path, String json) throws Exception {
        return new JSONObject(new String(call("PUT", "parse/" + path, "application/json", json.getBytes("UTF-8")), "UTF-8"));
    }

    /** GET /parse/classes/{className} with a where clause; returns the answer's "results". */
    public static org.json.JSONArray find(String className, String where) throws Exception {
        // The where clause is JSON, so it is URL-encoded.
        String answer = new String(call("GET", "parse/classes/" + className + "?where="
                + URLEncoder.encode(where, "UTF-8"), null, null), "UTF-8");
        // While a class is being made, the server may answer with an error: no results yet.
        JSONObject json = new JSONObject(answer);
        return json.has("results") ? json.getJSONArray("results") : new org.json.JSONArray();
    }

    /** Uploads a picture file and returns its name on the server. */
    public static String uploadFile(byte[] data) throws Exception {
        // Callers must use the name the server returns, not "pic.jpg".
        return new JSONObject(new String(call("POST", "parse/files/pic.jpg", "image/jpeg", data), "UTF-8")).getString("name");
    }

    /** Saves an MSGES object with the given picture; returns its objectId. */
    public static String saveMessage(String categoryId, boolean accepted, byte[] picture) throws Exception {
        String file = uploadFile(picture);
        return post("classes/MSGES", "{\"ImageFile\":{\"__type\":\"File\",\"name\":\"" + file + "\"},"
                + "\"Accepted\":" + accepted + ",\"CATOGREY\":{\"__type\":\"Pointer\",\"className\":\"CAT\","
                + "\"objectId\":\"" + categoryId + "\"}}").getString("objectId");
    }

    /** Signs up a _User with the given extra fields (e.g. "nikName":"x"); returns its objectId. */
    public static String newUser(String username, String fields) throws Exception {
        return post("users", "{\"username\":\"" + username + "\",\"password\":\"pass\"," + fields + "}").getString("objectId");
    }

    /** The updatedAt of an object, in milliseconds. */
    public static long updatedAt(String className, String objectId) throws Exception {
        // updatedAt is ISO-8601 UTC, which Instant.parse reads. Throws when no object has that id.
        return java.time.Instant.parse(find(className, "{\"objectId\":\"" + objectId + "\"}")
                .getJSONObject(0).getString("updatedAt")).toEpochMilli();
    }

    /** Revokes a signed-in user's session on the server: that user's requests then fail. */
    public static void revokeSession(String sessionToken) throws Exception {
        String id = find("_Session", "{\"sessionToken\":\"" + sessionToken + "\"}").getJSONObject(0).getString("objectId");
        // Deleting the _Session object ends the session.
        call("DELETE", "parse/classes/_Session/" + id, null, null);
    }

    public static byte[] call(String method, String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        // Each call sends the master key, so ACLs do not limit what tests read or write.
        connection.setRequestProperty("X-Parse-Application-Id", "picmessages");
        connection.setRequestProperty("X-Parse-Master-Key", "picmessages-master");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // getInputStream throws on an error status, so the error stream is read. Callers then get
        // the server's JSON error body.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
