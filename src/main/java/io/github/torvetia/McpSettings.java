package io.github.torvetia;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/** The MCP service's stored settings; DISABLED is what a missing or cleared record reads as. */
final class McpSettings {
    static final McpSettings DISABLED = new McpSettings(false, false, false, false, "", "");
    private static final SecureRandom random = new SecureRandom();

    final boolean persist;
    final boolean enabled;
    final boolean lanEnabled;
    final boolean evalEnabled;
    final String token;
    final String socketName;

    McpSettings(boolean persist, boolean enabled, boolean lanEnabled, boolean evalEnabled,
                String token, String socketName) {
        this.persist = persist;
        this.enabled = enabled;
        this.lanEnabled = lanEnabled;
        this.evalEnabled = evalEnabled;
        this.token = token == null ? "" : token;
        this.socketName = socketName == null ? "" : socketName;
    }

    /** A record that cannot be read counts as DISABLED, so a damaged row never starts the service. */
    static McpSettings fromJson(String json) {
        try {
            JSONObject value = new JSONObject(json);
            return new McpSettings(value.optBoolean("persist"), value.optBoolean("enabled"),
                    value.optBoolean("lanEnabled"), value.optBoolean("evalEnabled"),
                    value.optString("token"), value.optString("socketName"));
        } catch (JSONException | RuntimeException unreadable) {
            return DISABLED;
        }
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("persist", persist)
                .put("enabled", enabled)
                .put("lanEnabled", lanEnabled)
                .put("evalEnabled", evalEnabled)
                .put("token", token)
                .put("socketName", socketName);
    }

    /** 32 random bytes as 64 hex digits. */
    static String newToken() {
        return hex(32);
    }

    /** A fresh abstract local socket name. */
    static String newSocketName() {
        return "torvetia_mcp_" + hex(8);
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder(bytes * 2);
        for (byte b : value) text.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return text.toString();
    }
}
