/*
 * Sends a JSON argument string to an asynchronous evaluator in chunks, then pulls the reply back
 * in chunks. Each exchange ends by giving the result consumer the joined reply, or null on any
 * failure. Transfer.send repeatedly calls "exchangeWire" until the last input slice is
 * acknowledged. The reply to that last slice carries the first output chunk, and read then calls
 * "readWire" until a reply marks done. Every evaluator call is retried once on a null reply.
 */
package io.github.torvetia;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScriptBridgeWire {
    /**
     * 589,824 chars per chunk in either direction.
     */
    static final int CHARS = 576 * 1024;
    /**
     * Caps the joined reply at 16,777,216 chars.
     */
    static final int MAX_TRANSFER_CHARS = 16 * 1024 * 1024;

    interface Evaluator {
        /**
         * The evaluator replies through the consumer; a null reply means the call failed.
         */
        void call(String function, JSONArray args, Consumer<Object> result);
    }

    static void exchange(String token, String id, JSONArray args, Evaluator evaluator,
                         Consumer<Object> result) {
        // The arguments are serialized once. token and id go into every call of this transfer.
        new Transfer(token, id, args.toString(), evaluator, result).send();
    }

    private static final class Transfer {
        final String token;
        final String id;
        final String input;
        final Evaluator evaluator;
        final Consumer<Object> result;
        final StringBuilder output = new StringBuilder();
        /**
         * Number of input chars the other side has acknowledged; the next slice starts here.
         */
        int offset;

        Transfer(String token, String id, String input, Evaluator evaluator, Consumer<Object> result) {
            this.token = token;
            this.id = id;
            this.input = input;
            this.evaluator = evaluator;
            this.result = result;
        }

        void send() {
            int start = offset;
            // Long arithmetic keeps start + CHARS from overflowing. For example, a 1,000,000-char
            // input is sent as 0..589,824 and then 589,824..1,000,000, with the last flag true
            // only on the second slice.
            int end = (int) Math.min(input.length(), start + (long) CHARS);
            // Never split a surrogate pair across chunks
            if (end < input.length() && Character.isHighSurrogate(input.charAt(end - 1))) end--;
            // Request layout: token, id, start offset, slice, and then the last-slice flag added
            // at the call.
            JSONArray request = new JSONArray().put(token).put(id).put(start)
                    .put(input.substring(start, end));
            int next = end;
            call("exchangeWire", request.put(end == input.length()), 0, reply -> {
                if (reply == null) {
                    result.accept(null);
                    return;
                }
                try {
                    JSONObject response = new JSONObject((String) reply);
                    // The acknowledgement must equal this slice's end offset; any other value ends
                    // the transfer with null.
                    if (response.getInt("next") != next) throw new IllegalStateException("GM wire offset");
                    offset = next;
                    // Each acknowledged slice triggers the next send from inside the callback. The
                    // reply to the final slice is read as the first output chunk.
                    if (next < input.length()) send();
                    else read(response);
                } catch (Exception e) {
                    result.accept(null);
                }
            });
        }

        void read(JSONObject response) throws Exception {
            String chunk = response.getString("chunk");
            // Each chunk must fit in CHARS, start exactly at the current output length and keep
            // the total within the cap. An empty chunk is accepted only with done, so the loop
            // cannot poll without progress.
            if (chunk.length() > CHARS || response.getInt("offset") != output.length()
                    || output.length() + chunk.length() > MAX_TRANSFER_CHARS
                    || (!response.getBoolean("done") && chunk.isEmpty())) {
                throw new IllegalStateException("GM wire reply");
            }
            output.append(chunk);
            if (response.getBoolean("done")) {
                result.accept(output.toString());
                return;
            }
            // Asks for the next chunk starting at the current output length.
            call("readWire", new JSONArray().put(token).put(id).put(output.length()), 0, reply -> {
                if (reply == null) {
                    result.accept(null);
                    return;
                }
                try {
                    read(new JSONObject((String) reply));
                } catch (Exception e) {
                    result.accept(null);
                }
            });
        }

        // Retries a call once when it yields no result
        void call(String function, JSONArray args, int attempt, Consumer<Object> done) {
            evaluator.call(function, args, reply -> {
                if (reply == null && attempt < 1) call(function, args, attempt + 1, done);
                else done.accept(reply);
            });
        }
    }
}
