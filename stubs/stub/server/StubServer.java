/*
 * Serves the app's server API over local HTTP: the request path, stripped of leading slashes,
 * picks a handler from a shared map that StubAccounts also fills, and a POST body is parsed as
 * JSON for it. A handler's answer goes back as HTTP 200 carrying its own status_code; an unknown
 * path gives 404, a thrown exception 500.
 */
package stub.server;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server, on this machine (NanoHTTPD). It serves the remote config from
 * the data file stubs/data/remote_config.json and really stores feedback; sign-in and billing
 * are the plain stand-ins in StubAccounts. Every answer is JSON with a status_code.
 */
public class StubServer extends NanoHTTPD {
    public static final String TAG = "StubServer";
    private static StubServer running;

    public interface Route {
        JSONObject handle(JSONObject body) throws Exception;
    }

    public final Map<String, Route> routes = new HashMap<>();
    public final List<JSONObject> feedback = new ArrayList<>();
    public final File configFile;
    public final StubAccounts accounts;

    public StubServer(int port, File configFile) {
        super("localhost", port);
        this.configFile = configFile;
        routes.put("config", body -> ok().put("configs", new JSONObject(
                new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8))));
        routes.put("feedback", this::storeFeedback);
        accounts = new StubAccounts(this);
    }

    /**
     * Starts the one server of this process on the port, or returns the one already running.
     */
    public static synchronized StubServer ensureStarted(int port) throws IOException {
        if (running == null) {
            StubServer server = new StubServer(port, new File("stubs/data/remote_config.json"));
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            running = server;
        }
        return running;
    }

    public static JSONObject ok() throws Exception {
        return status(200, "ok");
    }

    public static JSONObject status(int code, String desc) throws Exception {
        return new JSONObject().put("status_code", code).put("desc", desc);
    }

    private JSONObject storeFeedback(JSONObject body) throws Exception {
        if (body.optString("content").isEmpty()) {
            return status(400, "content is empty");
        }
        synchronized (feedback) {
            feedback.add(body);
        }
        Log.i(TAG, "feedback stored: " + body);
        return ok();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^/+", "");
        Route route = routes.get(path);
        if (route == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no route " + path);
        }
        try {
            Map<String, String> files = new HashMap<>();
            if (Method.POST.equals(session.getMethod())) {
                session.parseBody(files);
            }
            String json = files.get("postData");
            JSONObject answer = route.handle(json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json));
            return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
        } catch (Exception e) {
            Log.e(TAG, path + " failed", e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }
}
