/*
 * Decodes a data: URL into a MIME type string and its payload bytes, keeping to a byte limit and
 * polling a cancellation object as it goes. decode splits the text at the first comma and passes
 * the part before it to mime, after stripping any trailing ;base64 marker. It then walks the
 * payload: percent escapes become single bytes, other characters are encoded as UTF-8, and every
 * byte passes through append, which enforces the running limit. When the marker was present, the
 * collected text is Base64-decoded at the end and the decoded length is checked against the
 * caller's limit.
 */
package io.github.torvetia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ScriptDataUrl {
    /**
     * Characters allowed in a type or subtype name; TYPE requires one token, a slash, then another
     * token.
     */
    private static final String TOKEN = "[!#$%&'*+.^_`|~0-9A-Za-z-]+";
    /**
     * The marker counts only at the end of the descriptor, in any case, with spaces or tabs
     * allowed after the semicolon. So ";charset=x;base64" is base64, but ";base64;charset=x" is
     * not.
     */
    private static final Pattern BASE64 = Pattern.compile(";[ \\t]*base64$",Pattern.CASE_INSENSITIVE);
    private static final Pattern TYPE = Pattern.compile(TOKEN+"/"+TOKEN);
    final String mime;
    final byte[] bytes;
    private ScriptDataUrl(String mime,byte[] bytes){this.mime=mime;this.bytes=bytes;}

    /**
     * Only the scheme prefix is checked, ignoring case, so "DATA:" also counts.
     */
    static boolean isData(String url){return url.regionMatches(true,0,"data:",0,5);}

    static ScriptDataUrl decode(String uri,int limit,ScriptNetwork.Cancellation cancel)throws IOException{
        cancel.check();
        if(!isData(uri)||limit<0)throw new IOException("无效的 data URL");
        // A fragment ends the payload; characters after '#' are never decoded.
        int hash=uri.indexOf('#');
        int end=hash<0?uri.length():hash;
        int comma=uri.indexOf(',');
        // The first comma must sit at index 5 or later (5 means an empty descriptor) and before
        // any fragment. A missing comma gives -1 and fails, and descriptors longer than 8192
        // characters are rejected.
        if(comma<5||comma>=end||comma>8192)throw new IOException("无效的 data URL 类型声明");
        String descriptor=uri.substring(5,comma).trim();
        Matcher matcher=BASE64.matcher(descriptor);
        boolean base64=matcher.find();
        String mime=mime(base64?descriptor.substring(0,matcher.start()).trim():descriptor);
        // Base64 text may be up to 4/3 of the decoded size limit
        int decodedLimit=base64?(int)Math.min(Integer.MAX_VALUE,(limit+2L)/3L*4L):limit;
        // Initial capacity is capped at 4096 so that a large limit does not preallocate a large
        // buffer.
        ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(decodedLimit,4096));
        // nextCheck schedules a cancellation check about every 4096 input characters instead of on
        // every character.
        int next=comma+1,nextCheck=next;
        while(next<end){
            if(next>=nextCheck){cancel.check();nextCheck=next+4096;}
            char ch=uri.charAt(next);
            // Tabs and line breaks in the payload are skipped in both modes.
            if(ch=='\t'||ch=='\r'||ch=='\n'){next++;continue;}
            // An escape needs two more characters before end; "%41" gives 4*16+1 = 65. A malformed
            // escape such as "%zz" falls through, and the '%' is written as a literal byte.
            if(ch=='%'&&next+2<end){
                int high=hex(uri.charAt(next+1)),low=hex(uri.charAt(next+2));
                if(high>=0&&low>=0){append(out,high*16+low,decodedLimit,base64);next+=3;continue;}
            }
            // Unescaped characters are written as UTF-8; lone surrogates become U+FFFD
            int codePoint;
            if(Character.isHighSurrogate(ch)&&next+1<end&&Character.isLowSurrogate(uri.charAt(next+1))){
                // ++next steps onto the low surrogate, so the shared next++ below moves past both
                // halves.
                codePoint=Character.toCodePoint(ch,uri.charAt(++next));
            }else codePoint=ch>=0xd800&&ch<=0xdfff?0xfffd:ch;
            next++;
            if(codePoint<128)append(out,codePoint,decodedLimit,base64);
            else if(codePoint<2048){
                append(out,0xc0|codePoint>>6,decodedLimit,base64);
                append(out,0x80|codePoint&0x3f,decodedLimit,base64);
            }else if(codePoint<65536){
                append(out,0xe0|codePoint>>12,decodedLimit,base64);
                append(out,0x80|codePoint>>6&0x3f,decodedLimit,base64);
                append(out,0x80|codePoint&0x3f,decodedLimit,base64);
            }else{
                append(out,0xf0|codePoint>>18,decodedLimit,base64);
                append(out,0x80|codePoint>>12&0x3f,decodedLimit,base64);
                append(out,0x80|codePoint>>6&0x3f,decodedLimit,base64);
                append(out,0x80|codePoint&0x3f,decodedLimit,base64);
            }
        }
        cancel.check();
        byte[] result=out.toByteArray();
        // Bad characters or wrong padding make the JDK decoder throw IllegalArgumentException,
        // which is reported as an IOException.
        if(base64)try{result=Base64.getDecoder().decode(result);}catch(IllegalArgumentException error){throw new IOException("无效的 data URL Base64 内容");}
        // The text limit used above is only an upper bound for base64; the real limit is checked
        // here on the decoded size.
        if(result.length>limit)throw new IOException("内嵌依赖或资源超过大小限制");
        cancel.check();
        return new ScriptDataUrl(mime,result);
    }

    private static void append(ByteArrayOutputStream out,int value,int limit,boolean base64)throws IOException{
        // In base64 mode, whitespace bytes are dropped before they count toward the limit,
        // including escaped ones such as %20.
        if(base64&&(value==' '||value=='\t'||value=='\r'||value=='\n'||value=='\f'))return;
        // Throws once the buffer already holds limit bytes, so at most limit bytes are ever
        // stored.
        if(out.size()>=limit)throw new IOException("内嵌依赖或资源超过大小限制");
        out.write(value);
    }

    private static String mime(String value)throws IOException{
        if(value.isEmpty())return"text/plain;charset=US-ASCII";
        // A descriptor that starts with parameters gets text/plain in front; ";charset=utf-8"
        // becomes "text/plain;charset=utf-8".
        String result=value.startsWith(";")?"text/plain"+value:value;
        result=result.replace('\t',' ');
        for(int i=0;i<result.length();i++){
            char ch=result.charAt(i);
            // Control characters and non-ASCII characters throw rather than being replaced.
            if(ch<0x20||ch>0x7e)throw new IOException("无效的 data URL MIME 类型");
        }
        // Only the part before the first semicolon must be token/token. If it is not, the whole
        // value is replaced by the default, parameters included.
        return TYPE.matcher(result.split(";",2)[0].trim()).matches()?result:"text/plain;charset=US-ASCII";
    }

    /**
     * Returns the digit's value, or -1 for any non-hex character.
     */
    private static int hex(char value){
        if(value>='0'&&value<='9')return value-'0';
        if(value>='a'&&value<='f')return value-'a'+10;
        if(value>='A'&&value<='F')return value-'A'+10;
        return -1;
    }
}
