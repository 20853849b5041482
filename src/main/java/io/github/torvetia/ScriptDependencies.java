/*
 * Fetches or decodes each @require and @resource a user script declares and packs them into a JSON
 * object holding a format number, an array of require sources and a map of named resources.
 * Entries are handled one by one, with all requires before any resource. Each entry gets a size
 * limit from the remaining total budget and a fetch timeout from one shared 60-second deadline. It
 * also gets a digest check through verify when its URL has a fragment. Inline data: URLs go
 * through ScriptDataUrl.decode and the rest through ScriptNetwork.fetchPublic.
 */
package io.github.torvetia;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScriptDependencies {
    static final int MAX_TOTAL_BYTES=16*1024*1024;
    static final int MAX_ITEM_BYTES=8*1024*1024;
    static final int MAX_CACHE_BYTES=128*1024*1024;
    /**
     * Written into the result under "format".
     */
    static final int CACHE_FORMAT=2;

    static JSONObject load(UserScript script,ScriptNetwork.Cancellation cancellation)throws Exception{
        JSONArray requires=new JSONArray();
        JSONObject resources=new JSONObject();
        // The combined count is checked before anything is fetched.
        if(script.values("require").size()+script.values("resource").size()>20)throw new IllegalArgumentException("最多 20 项依赖和资源");
        Set<String> names=new HashSet<>();
        int total=0;
        long started=System.nanoTime();
        long deadline=started+TimeUnit.SECONDS.toNanos(60);
        for(String kind:new String[]{"require","resource"})for(String declaration:script.values(kind)){
            String name="";
            String source=declaration;
            if(kind.equals("resource")){
                // A resource is "name url", split at the first run of whitespace; a missing URL or
                // a name already seen throws.
                String[] parts=declaration.split("\\s+",2);
                if(parts.length!=2||!names.add(parts[0]))throw new IllegalArgumentException("无效或重复的 @resource");
                name=parts[0];source=parts[1];
            }
            cancellation.check();
            boolean inline=ScriptDataUrl.isData(source);
            // URI.create throws IllegalArgumentException on malformed text, which ends the whole
            // load.
            URI uri=inline?null:URI.create(source);
            // The URL fragment carries the optional integrity hash
            String integrity=inline?null:uri.getRawFragment();
            // What is left of the one 60-second budget shared by every entry.
            long remaining=TimeUnit.NANOSECONDS.toMillis(deadline-System.nanoTime());
            if(remaining<=0)throw new SocketTimeoutException("依赖加载超时");
            // Example: after 12 MiB has loaded, the next item may be at most min(8, 16-12) = 4
            // MiB.
            int itemLimit=Math.min(MAX_ITEM_BYTES,MAX_TOTAL_BYTES-total);
            byte[] bytes;
            String mime;
            if(inline){
                ScriptDataUrl decoded=ScriptDataUrl.decode(source,itemLimit,cancellation);
                bytes=decoded.bytes;mime=decoded.mime;
            }else{
                // The fragment is stripped so the digest text is not part of the request.
                String downloadUrl=source.split("#",2)[0];
                ScriptNetwork.Response response=ScriptNetwork.fetchPublic(downloadUrl,"GET",
                    Collections.emptyMap(),null,(int)Math.min(30_000,remaining),url->true,cancellation,itemLimit);
                // Any status other than 200 fails the whole load.
                if(response.status!=200)throw new IllegalArgumentException("依赖下载 HTTP "+response.status);
                bytes=response.bytes;mime=response.mime;
            }
            total+=bytes.length;
            if(total>MAX_TOTAL_BYTES)throw new IllegalArgumentException("依赖与资源总计超过 16 MiB");
            // The digest covers the raw bytes, before any text decoding or BOM removal.
            if(integrity!=null)verify(bytes,integrity);
            cancellation.check();
            // The deadline is checked again after each entry, so a slow last entry still fails.
            if(System.nanoTime()>=deadline)throw new SocketTimeoutException("依赖加载超时");
            // Require bytes go through a strict decoder that throws on malformed UTF-8; a leading
            // BOM is removed.
            if(kind.equals("require"))requires.put(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString().replaceFirst("^\\uFEFF",""));
            else{
                // Resource text is decoded leniently, so bad sequences become U+FFFD. The raw
                // bytes are also kept as a base64 data: URL built from the reported MIME type.
                JSONObject resource=new JSONObject()
                    .put("text",new String(bytes,StandardCharsets.UTF_8).replaceFirst("^\\uFEFF",""))
                    .put("mime",mime)
                    .put("url","data:"+mime+";base64,"+Base64.getEncoder().encodeToString(bytes));
                if(inline)resource.put("inline",true);
                resources.put(name,resource);
            }
        }
        cancellation.check();
        return new JSONObject().put("format",CACHE_FORMAT).put("requires",requires).put("resources",resources);
    }

    static void verify(byte[] bytes,String integrity)throws Exception{
        // Expects the form "sha384=<digest>"; the algorithm name must be lowercase and one of the
        // three listed.
        String[] parts=integrity.split("=",2);
        if(parts.length!=2||!Set.of("sha256","sha384","sha512").contains(parts[0]))
            throw new IllegalArgumentException("不支持的依赖完整性声明");
        // For example, "sha384" becomes the JDK name "SHA-384".
        byte[] actual=MessageDigest.getInstance(parts[0].replace("sha","SHA-")).digest(bytes);
        StringBuilder hex=new StringBuilder();
        // Two lowercase hex digits per byte. The hex comparison ignores case, while the Base64
        // comparison is exact and expects standard padding.
        for(byte item:actual)hex.append(String.format(Locale.ROOT,"%02x",item&0xff));
        String expected=parts[1];
        // Accept the digest either as hex or as Base64
        if(!hex.toString().equalsIgnoreCase(expected)
            &&!Base64.getEncoder().encodeToString(actual).equals(expected))
            throw new IllegalArgumentException("依赖完整性校验失败");
    }
}
