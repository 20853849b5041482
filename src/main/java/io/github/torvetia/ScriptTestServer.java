package io.github.torvetia;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Loopback-only HTTP server for the userscript self-test pages. */
final class ScriptTestServer implements AutoCloseable {
    /**
     * Common to every instance: reserved matches URLs by this prefix alone, while owns also
     * requires this instance's random suffix.
     */
    static final String PREFIX = "/__chrome_userscripts_selftest/";

    private final ServerSocket listener;
    /**
     * accept adds each connection and serve's finally removes it, so close can abort connections
     * that are still in flight.
     */
    private final Set<Socket> sockets=ConcurrentHashMap.newKeySet();
    private final AdBlockTestFixture adblock;

    /**
     * Four threads plus a queue of eight: once four requests run and eight wait, execute throws
     * and accept closes the new socket at once. Daemon threads do not keep the JVM alive.
     */
    private final ThreadPoolExecutor workers=new ThreadPoolExecutor(
        4,
        4,
        0L,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(8),
        command->{Thread thread=ReloadWorkers.thread(command, "userscript-test-http"); thread.setDaemon(true); return thread;});
    final String root;
    final String origin;
    final String path;
    private volatile boolean closed;
    /**
     * Read only by the state endpoint, which the warmup page polls before it moves on to the
     * suite.
     */
    volatile boolean ready;

    ScriptTestServer() throws IOException { this(null); }

    ScriptTestServer(AdBlockTestFixture adblock) throws IOException {
        this.adblock=adblock;
        listener=new ServerSocket(0,8,java.net.InetAddress.getByName("127.0.0.1"));
        path=PREFIX+UUID.randomUUID()+'/';
        origin="http://127.0.0.1:"+listener.getLocalPort();
        root=origin+path;
        // The fixture receives root before the accept thread starts, so it is set before any
        // request can reach it.
        if(adblock!=null) adblock.root=root;
        Thread accept=ReloadWorkers.thread(this::accept, "userscript-test-listen");
        accept.setDaemon(true);
        accept.start();
    }

    static boolean reserved(String url) {
        if(url==null) return false;
        try {
            java.net.URI u=java.net.URI.create(url);
            return "http".equals(u.getScheme())&&"127.0.0.1".equals(u.getHost())&&u.getRawUserInfo()==null&&u.getRawPath().startsWith(PREFIX);
        } catch(IllegalArgumentException neverSubstituteAfterParseFailure) { return false; }
    }

    boolean owns(String url) {
        if(!reserved(url)) return false;
        java.net.URI u=java.net.URI.create(url);
        return u.getRawAuthority().equals("127.0.0.1:"+listener.getLocalPort())&&u.getRawPath().startsWith(path);
    }

    /**
     * After close, listener.accept throws and the closed flag ends the loop; an unexpected accept
     * failure shuts the whole server down.
     */
    private void accept() {
        while(!closed) {
            try {
                Socket socket=listener.accept();
                sockets.add(socket);
                try { workers.execute(()->serve(socket)); }
                catch(RejectedExecutionException overload) { sockets.remove(socket); socket.close(); }
            } catch(IOException closedError) { if(!closed) close(); }
        }
    }

    /**
     * Reads byte by byte, at most 4096 bytes. It returns the line without its newline and with
     * every carriage return removed. EOF before a newline throws EOFException, and 4096 bytes
     * without a newline throws too.
     */
    private static String readLine(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bytes=new java.io.ByteArrayOutputStream();
        for(int i=0;i<4096;i++) {
            int c=in.read();
            if(c<0) throw new java.io.EOFException();
            if(c=='\n') return bytes.toString(StandardCharsets.US_ASCII.name()).replace("\r","");
            bytes.write(c);
        }
        throw new IOException("HTTP line too long");
    }

    private void serve(Socket socket) {
        try(socket) {
            // A client that stalls for three seconds gets a SocketTimeoutException, an
            // IOException, so the worker drops the connection and is freed.
            socket.setSoTimeout(3000);
            InputStream in=new BufferedInputStream(socket.getInputStream());
            String request=readLine(in);
            // Method, target and version; anything other than three space-separated parts closes
            // silently.
            String[] parts=request.split(" ");
            if(parts.length!=3) return;

            java.util.Map<String,String> headers=new java.util.HashMap<>();
            boolean complete=false;
            // At most 32 headers. A line with no name before its colon, or a repeated name, drops
            // the connection. Reaching 32 headers without a blank line leaves complete false,
            // which leads to a 400.
            while(headers.size()<32) {
                String header=readLine(in);
                if(header.isEmpty()) {complete=true; break;}
                int colon=header.indexOf(':');
                if(colon<=0) return;
                if(headers.put(header.substring(0,colon).toLowerCase(java.util.Locale.ROOT),header.substring(colon+1).trim())!=null) return;
            }
            String hostHeader=headers.get("host");
            String localHost="localhost:"+listener.getLocalPort();
            if(!complete||(!Objects.equals(hostHeader,"127.0.0.1:"+listener.getLocalPort())&&!localHost.equals(hostHeader))||headers.containsKey("transfer-encoding")) {reply(socket,400,"text/plain","Invalid request"); return;}
            String requestOrigin=headers.get("origin");
            // A missing Origin passes. The localhost origin must be allowed because the suite
            // embeds a cross-origin frame served through localhost.
            if(requestOrigin!=null&&!requestOrigin.equals(origin)&&!requestOrigin.equals("http://"+localHost)) {reply(socket,403,"text/plain","Origin rejected"); return;}

            // Routing ignores the query; frame still reads its parameters from the full target in
            // parts[1].
            String target=parts[1].split("\\?",2)[0];
            // A non-numeric length makes parseInt throw NumberFormatException, an
            // IllegalArgumentException, so the connection is dropped. The limit is 2 MiB for
            // echo-large and 64 KiB for everything else.
            int length=Integer.parseInt(headers.getOrDefault("content-length","0"));
            int limit=target.equals(path+"echo-large")?2097152:65536;
            if(length<0||length>limit) {reply(socket,413,"text/plain","Too large"); return;}
            byte[] body=new byte[length];
            // read may return fewer bytes than asked, so the loop continues until the declared
            // length arrives; EOF drops the connection.
            for(int offset=0;offset<length;) {
                int count=in.read(body,offset,length-offset);
                if(count<0) return;
                offset+=count;
            }
            if(!target.startsWith(path)) {reply(socket,404,"text/plain","Not found"); return;}
            String endpoint=target.substring(path.length());
            // With a fixture present, only bodiless GETs are allowed. Its extra headers are
            // spliced in raw, so each must end in CRLF. The three frame probes are allowed to be
            // framed by loopback pages.
            if(adblock !=null) {
                if(!parts[0].equals("GET")||length!=0) {reply(socket,405,"text/plain","Method rejected"); return;}
                AdBlockTestFixture.Reply reply=adblock.response(endpoint,parts[1],headers);
                int status=reply.status();
                String contentType=reply.type();
                String responseBody=reply.body();
                boolean framedProbe=endpoint.equals("scriptlet-frame")||endpoint.equals("filter-frame")||endpoint.equals("churn-frame");
                reply(socket,status,contentType,responseBody,framedProbe,false,reply.headers());
                return;
            }
            // Answers any method, echoing the method, the lowercased header map and the body
            // decoded as UTF-8 as JSON.
            if("request-info".equals(endpoint)) {
                java.util.Map<String,Object> info=new java.util.HashMap<>();
                info.put("method",parts[0]);
                info.put("headers",headers);
                info.put("body",new String(body,StandardCharsets.UTF_8));
                reply(socket,200,"application/json",new JSONObject(info).toString());
                return;
            }
            // Echo accepts only POST or PATCH. Other methods get 405 below, and GET falls through
            // to the switch default, which answers 404.
            if(("echo".equals(endpoint)||"echo-large".equals(endpoint))&&(parts[0].equals("POST")||parts[0].equals("PATCH"))) {
                reply(socket,200,"text/plain; charset=utf-8",new String(body,StandardCharsets.UTF_8));
                return;
            }
            if(!parts[0].equals("GET")) {reply(socket,405,"text/plain","Method rejected"); return;}

            switch(endpoint) {
                case "suite" -> reply(socket,200,"text/html; charset=utf-8",page(false));
                case "warmup" -> reply(socket,200,"text/html; charset=utf-8",page(true));
                // The strict policy drops 'unsafe-inline', so the inline script is blocked while
                // csp-site.js, same-origin, may run. Framing is permitted because the suite embeds
                // this page.
                case "csp" -> reply(socket,200,"text/html; charset=utf-8","<!doctype html><html><head><meta charset=utf-8><title>CSP \u81ea\u52a8\u6d4b\u8bd5</title><script>document.documentElement.dataset.inlineRan='yes';</script><script src=csp-site.js></script></head><body>CSP \u81ea\u52a8\u6d4b\u8bd5</body></html>",true,true);
                case "csp-site.js" -> reply(socket,200,"application/javascript","document.documentElement.dataset.pageSeen=String(globalThis.__selftestCsp_page===42);document.documentElement.dataset.autoSeen=String(globalThis.__selftestCsp_auto===42);document.documentElement.dataset.contentSeen=String(globalThis.__selftestCsp_content===42);document.documentElement.dataset.siteRan='yes';");
                // Only case=cross produces a nested frame; the generation is passed through
                // unchanged.
                case "frame" -> reply(socket,200,"text/html; charset=utf-8",framePage("cross".equals(parameter(parts[1],"case")),parameter(parts[1],"generation")),true);
                case "json" -> reply(socket,200,"application/json","{\"ok\":true,\"source\":\"builtin\"}");
                case "invalid-json" -> reply(socket,200,"application/json","{broken");
                case "xml" -> reply(socket,200,"application/xml; charset=utf-8","<root><value>\u4e2d\u6587</value></root>");
                // The suite loads this as a script in its body, so the 200 ms delay holds back
                // parsing of the rest of the body.
                case "body-gate" -> { Thread.sleep(200); reply(socket,200,"application/javascript","document.body.appendChild(document.createElement('span'));"); }
                case "state" -> reply(socket,200,"application/json","{\"ready\":"+ready+"}");
                case "tab" -> reply(socket,200,"text/html; charset=utf-8","<!doctype html><title>\u81ea\u52a8\u6d4b\u8bd5\u4e34\u65f6\u6807\u7b7e\u9875</title>");
                case "history" -> reply(socket,200,"text/html; charset=utf-8","<!doctype html><title>\u8fd4\u56de\u81ea\u52a8\u6d4b\u8bd5</title><script>setTimeout(()=>history.back(),350);</script>\u6b63\u5728\u8fd4\u56de\u6d4b\u8bd5\u9875\u2026");
                case "slow" -> { Thread.sleep(2500); reply(socket,200,"text/plain","slow response"); }
                // Neither size is a multiple of the 32 KiB buffer, so the final write is partial:
                // 1048579 bytes is 32 full buffers plus 3 bytes.
                case "large-binary" -> pattern(socket,1024*1024+3);
                case "large-download" -> pattern(socket,33*1024*1024+1);
                default -> reply(socket,404,"text/plain","Not found");
            }
        } catch(InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch(IOException|IllegalArgumentException ignored) {
            // Malformed or aborted requests just drop the connection; other failures propagate.
        } finally {
            // try-with-resources has already closed the socket; this only stops close from
            // touching it again.
            sockets.remove(socket);
        }
    }

    /**
     * Returns the raw, still percent-encoded value of the first name= pair, or "" if it is absent.
     * For example, "frame?case=cross&generation=ab" with "generation" gives "ab".
     */
    private static String parameter(String url,String name) {
        String query=java.net.URI.create(url).getRawQuery();
        if(query!=null) for(String part:query.split("&")) if(part.startsWith(name+"=")) return part.substring(name.length()+1);
        return "";
    }

    /**
     * A fresh UUID on each load tags the page and its frames. Warmup polls state every 300 ms and
     * switches to the suite when ready is true or after 15 s. Suite wraps several DOM built-ins in
     * forwarding functions and records whether __selftestEarly was set. It also embeds three
     * frames: a same-origin frame, a cross-origin one via localhost, and the CSP page.
     */
    private String page(boolean warmup) {
        String frameGeneration=UUID.randomUUID().toString();
        return "<!doctype html><html lang=zh-CN data-frame-generation=\""+frameGeneration+"\"><head><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>用户脚本自动测试</title><style>:root{color-scheme:light dark}body{font:16px system-ui;margin:24px;line-height:1.6}pre{white-space:pre-wrap;overflow-wrap:anywhere}p{opacity:.8}</style>"+"<script>"+(warmup?"const since=Date.now();const timer=setInterval(async()=>{try{const state=await(await fetch('state',{cache:'no-store'})).json();if(state.ready||Date.now()-since>15000){clearInterval(timer);location.replace('suite');}}catch(e){document.getElementById('status').textContent='测试服务已停止，请返回模块设置。';clearInterval(timer);}},300);":"(()=>{for(const [owner,key] of [[Function.prototype,'toString'],[EventTarget.prototype,'addEventListener'],[EventTarget.prototype,'removeEventListener'],[Node.prototype,'insertBefore'],[Node.prototype,'removeChild']]){const original=owner[key];owner[key]=function(...args){return Reflect.apply(original,this,args);};}})();document.documentElement.dataset.earlySeen=String(globalThis.__selftestEarly===42);globalThis.__selftestPage=41;document.documentElement.dataset.siteRan='yes';setTimeout(()=>{const s=document.getElementById('status');if(!s.dataset.started)s.textContent='尚未收到脚本运行结果，请返回模块设置查看失败原因。';},20000);")+"</script></head><body>"+(warmup?"":"<script src=body-gate></script>")+"<h2>用户脚本自动测试</h2><p id=status>"+(warmup?"正在准备运行环境…":"正在等待脚本注入…")+"</p><pre id=results></pre>"+(warmup?"":"<iframe title=同源框架 src=\""+root+"frame?case=same&amp;generation="+frameGeneration+"\"></iframe><iframe title=跨源框架 src=\""+root.replace("127.0.0.1","localhost")+"frame?case=cross&amp;generation="+frameGeneration+"\"></iframe>")+(!warmup?"<iframe title=CSP框架 src=\""+root+"csp\"></iframe>":"")+"<p>请保持此标签页在前台。完成后返回 Chrome 设置 → 模块设置 → 自动测试查看完整报告。</p></body></html>";
    }

    private String framePage(boolean nested,String frameGeneration) {
        // Only 36 characters of hex digits and hyphens are accepted, so the copied value cannot
        // carry quotes or markup into the attribute.
        String generation=frameGeneration.matches("[0-9a-f-]{36}")?frameGeneration:"";
        return "<!doctype html><html><head><meta charset=utf-8><script>document.documentElement.dataset.siteRan='yes';</script></head><body>"+(nested?"<iframe title=嵌套框架 src=\""+root+"frame?case=nested&amp;generation="+generation+"\"></iframe>":"框架注入测试")+"</body></html>";
    }

    /**
     * Defaults: framing is refused, the relaxed CSP applies and no extra headers are added.
     */
    private static void reply(Socket socket,int status,String type,String body) throws IOException {
        reply(socket,status,type,body,false);
    }

    private static void reply(Socket socket,int status,String type,String body,boolean framePermitted) throws IOException {
        reply(socket,status,type,body,framePermitted,false);
    }

    private static void reply(Socket socket,int status,String type,String body,boolean framePermitted,boolean strictCsp) throws IOException {
        reply(socket,status,type,body,framePermitted,strictCsp,"");
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters. The status text is always "Result".
     * frame-ancestors is 'none' unless framing is permitted, and the header block is encoded as
     * US-ASCII.
     */
    private static void reply(Socket socket,int status,String type,String body,boolean framePermitted,boolean strictCsp,String extraHeaders) throws IOException {
        byte[] bytes=body.getBytes(StandardCharsets.UTF_8);
        String headers="HTTP/1.1 "+status+" Result\r\nContent-Type: "+type+"\r\nContent-Length: "+bytes.length+"\r\n"+extraHeaders+"Cache-Control: no-store\r\nConnection: close\r\nX-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\nContent-Security-Policy: default-src 'self'; "+(strictCsp?"script-src 'self'; style-src 'none'; ":"script-src 'self' 'unsafe-inline' 'unsafe-eval'; style-src 'unsafe-inline'; ")+"connect-src 'self' blob: data:; frame-src http://localhost:* http://127.0.0.1:*; frame-ancestors "+(framePermitted?"http://localhost:* http://127.0.0.1:*":"'none'")+"; base-uri 'none'\r\n\r\n";
        OutputStream out=socket.getOutputStream();
        out.write(headers.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /**
     * Fills the buffer with (byte)(i*31+7), so index 0 is 7 and index 1 is 38, and repeats it
     * until exactly length bytes have been written. No CSP headers are sent.
     */
    private static void pattern(Socket socket,int length) throws IOException {
        OutputStream out=socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "+length+"\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        byte[] buffer=new byte[32768];
        for(int i=0;i<buffer.length;i++) buffer[i]=(byte)(i*31+7);
        for(int written=0;written<length;written+=buffer.length) out.write(buffer,0,Math.min(buffer.length,length-written));
        out.flush();
    }

    /**
     * closed is set first, so the IOException that listener.close causes in accept is not treated
     * as a failure. Closing the tracked sockets unblocks workers stuck in reads, and shutdownNow
     * interrupts the ones that are sleeping.
     */
    @Override public void close() {
        closed=true;
        try { listener.close(); } catch(IOException ignored) {}
        for(Socket socket:sockets) try { socket.close(); } catch(IOException ignored) {}
        sockets.clear();
        workers.shutdownNow();
    }
}
