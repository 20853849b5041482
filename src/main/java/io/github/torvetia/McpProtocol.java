package io.github.torvetia;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/** JSON-RPC 2.0 messages and the MCP shapes both transports answer with. */
final class McpProtocol {
    static final String PROTOCOL_VERSION = "2025-03-26";

    private McpProtocol() {
    }

    static JSONObject rpcResult(Object id, JSONObject result) throws JSONException {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id).put("result", result);
    }

    static JSONObject rpcError(Object id, int code, String message) throws JSONException {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id)
                .put("error", new JSONObject().put("code", code).put("message", message));
    }

    /** Answers initialize with the client's protocol version when it names one. */
    static JSONObject initializeResult(JSONObject params) throws JSONException {
        String version = params == null ? "" : params.optString("protocolVersion");
        return new JSONObject()
                .put("protocolVersion", version.isEmpty() ? PROTOCOL_VERSION : version)
                .put("capabilities", new JSONObject().put("tools", new JSONObject()))
                .put("serverInfo", new JSONObject().put("name", "torvetia").put("version", BuildConfig.VERSION_NAME));
    }

    static JSONObject toolDefinition(String name, String description, JSONObject properties,
                                     JSONArray required) throws JSONException {
        return new JSONObject().put("name", name).put("description", description)
                .put("inputSchema", new JSONObject().put("type", "object")
                        .put("properties", properties).put("required", required));
    }

    static JSONObject textResult(String text, boolean isError) throws JSONException {
        return new JSONObject()
                .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)))
                .put("isError", isError);
    }

    /** Runs action on the main handler; a null action or handler does nothing. */
    static void notifyMain(Handler main, Runnable action) {
        if (main != null && action != null) main.post(action);
    }

    /**
     * Runs a tools/list or tools/call on the main thread and waits for its reply, for at most
     * seconds, ending early once closed says the server stopped. Returns the JSON-RPC message
     * without an id; the caller adds it.
     */
    static JSONObject dispatchSync(Handler main, ScriptMcpServer.Dispatch dispatch, BooleanSupplier closed,
                                   String method, JSONObject params, long seconds) throws JSONException {
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        boolean posted = main.post(() -> {
            try {
                dispatch.run(method, params, reply::complete);
            } catch (RuntimeException error) {
                reply.completeExceptionally(error);
            }
        });
        if (!posted) return rpcError(null, -32000, "Chrome 主线程已停止");
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (true) {
            if (closed.getAsBoolean()) return rpcError(null, -32000, "MCP 已关闭");
            long left = deadline - System.nanoTime();
            if (left <= 0) return rpcError(null, -32000, "MCP 请求超时");
            try {
                JSONObject result = reply.get(Math.min(left, TimeUnit.MILLISECONDS.toNanos(200)), TimeUnit.NANOSECONDS);
                return new JSONObject().put("jsonrpc", "2.0").put("result", result);
            } catch (TimeoutException waiting) {
                // Checks the closed flag again.
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return rpcError(null, -32000, "MCP 请求已中断");
            } catch (Exception failed) {
                Throwable cause = failed.getCause() == null ? failed : failed.getCause();
                return rpcError(null, -32603, cause.getMessage() == null ? "MCP 操作失败" : cause.getMessage());
            }
        }
    }
}
