/*
 * Builds the human-readable details shown for a user script. These are its UTF-8 size, a listing
 * of its site rules, and a summary of run timing, frame scope, granted APIs and other notable
 * metadata, plus links for its homepage, support page and icon. The link methods chain together:
 * homepage prefers declared home keys and otherwise derives a project page from update or download
 * URLs through sourceHome. support runs homepage's result through sourceHome again, and icon
 * resolves relative paths against the update URL. The link methods return an empty string when no
 * candidate fits.
 */
package io.github.torvetia;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ScriptDetails {
    static int bytes(UserScript script){
        // Counts encoded bytes, not chars; a CJK character counts as 3.
        return script.source.getBytes(StandardCharsets.UTF_8).length;
    }

    static String size(UserScript script){
        int bytes=bytes(script);
        // Example: 1536 bytes gives "1.5 KiB", though the default locale may print a comma as the
        // decimal separator.
        if(bytes<1024)return bytes+" B";
        return String.format(Locale.getDefault(),"%.1f KiB",bytes/1024.0);
    }

    static String sites(UserScript script){
        List<String> sites=new ArrayList<>();
        // One line per value, grouped by key in this order, with the key and value separated by
        // two spaces.
        for(String key:new String[]{"match","include","exclude-match","exclude"})
            for(String value:script.values(key))sites.add("@"+key+"  "+value);
        return String.join("\n",sites);
    }

    static String features(UserScript script){
        List<String> features=new ArrayList<>();
        features.add("运行时机："+script.runAt);
        // Frame scope depends only on whether a noframes key is present, whatever its value.
        features.add(script.metadata.containsKey("noframes")?"执行范围：仅主框架":"执行范围：匹配的主框架与子框架");
        List<String> grants=script.values("grant");
        // No grants, or a lone grant of none, counts as no privileged API. Otherwise every grant
        // is listed as declared, including none when it appears alongside others.
        String privileges=(grants.isEmpty()||(grants.size()==1&&grants.contains("none")))
            ?"权限：无 GM 特权 API":"权限："+String.join("、",grants);
        features.add(privileges);
        if(grants.contains("GM_cookie")||grants.contains("GM.cookie"))features.add("Cookie："+"支持读取、写入和删除");
        for(String key:new String[]{"require","resource","connect","inject-into","top-level-await","unwrap","noframes"})
            for(String value:script.values(key))features.add("@"+key+(value.isEmpty()?"":"  "+value));
        if(!script.limitations.isEmpty())
            features.add("暂不支持，脚本不会执行："+String.join("、",script.limitations));
        return String.join("\n",features);
    }

    static String homepage(UserScript script){
        return homepage(script,"");
    }

    static String homepage(UserScript script,String updateUrl){
        // Candidates in priority order: declared home keys, the given update URL, each
        // downloadURL, each updateURL, then the namespace; the first that yields a page wins.
        String declared=declaredHome(script);
        if(!declared.isEmpty())return declared;
        String updateHome=sourceHome(updateUrl);
        if(!updateHome.isEmpty())return updateHome;
        for(String value:script.values("downloadURL")){String home=sourceHome(value);if(!home.isEmpty())return home;}
        for(String value:script.values("updateURL")){String home=sourceHome(value);if(!home.isEmpty())return home;}
        URI namespace=UserScript.webUri(script.namespace);
        // A namespace that is not a web URI, or whose host is one of the two listed, gives no
        // homepage.
        if(namespace==null||namespace.getHost().equalsIgnoreCase("tampermonkey.net")
            ||namespace.getHost().equalsIgnoreCase("www.tampermonkey.net"))return "";
        return script.namespace;
    }

    private static String declaredHome(UserScript script){
        // Returns the first value, taking keys in this order, that webUri accepts.
        for(String key:new String[]{"homepageURL","homepage","website","source"})
            for(String value:script.values(key))if(UserScript.webUri(value)!=null)return value;
        return "";
    }

    private static String sourceHome(String updateUrl){
        URI uri=UserScript.webUri(updateUrl);
        if(uri==null)return "";
        String host=uri.getHost().toLowerCase(Locale.ROOT);
        String path=uri.getRawPath();
        if(path==null)return "";
        // The update. subdomain of the two script-site hosts is mapped to the main host.
        if(host.startsWith("update.")
            &&(host.equals("update.greasyfork.org")||host.equals("update.sleazyfork.org")))host=host.substring(7);
        if(host.equals("greasyfork.org")||host.equals("sleazyfork.org")){
            Matcher matcher=Pattern.compile("^/(?:[^/]+/)?scripts/(\\d+)(?:[-/].*)?$").matcher(path);
            return matcher.matches()?"https://"+host+"/scripts/"+matcher.group(1):"";
        }
        // Splitting a path that starts with a slash gives an empty first element, so owner and
        // repository sit at parts[1] and parts[2].
        String[] parts=path.split("/");
        if((host.equals("github.com")||host.equals("raw.githubusercontent.com"))&&parts.length>=3)
            return "https://github.com/"+parts[1]+"/"+parts[2];
        // Example: "/install/user/name.user.js" becomes "/scripts/user/name", with ".user.js" or
        // ".min.user.js" removed.
        if(host.equals("openuserjs.org")&&parts.length>=4
            &&(parts[1].equals("install")||parts[1].equals("scripts")))
            return "https://openuserjs.org/scripts/"+parts[2]+"/"+parts[3].replaceFirst("(\\.min)?\\.user\\.js$","");
        return "";
    }

    static String support(UserScript script,String updateUrl){
        // The first supportURL that is a web URI wins.
        for(String value:script.values("supportURL"))if(UserScript.webUri(value)!=null)return value;
        // A project page from the known hosts maps to itself here. A homepage on any other host
        // gives "", so no support link is produced.
        String home=sourceHome(homepage(script,updateUrl));
        if(home.isEmpty())return "";
        // The two script-site hosts get a /feedback page; every other recognised host gets
        // /issues.
        return home+(home.startsWith("https://greasyfork.org/")
            ||home.startsWith("https://sleazyfork.org/")?"/feedback":"/issues");
    }

    static String icon(UserScript script,String updateUrl){
        for(String key:new String[]{"icon","iconURL","defaulticon"})
            for(String value:script.values(key)){
                // Image data: URLs no longer than ScriptImageSource.MAX_ADDRESS characters are
                // returned unchanged; longer ones go through the resolution below.
                if(value.startsWith("data:image/")&&value.length()<=ScriptImageSource.MAX_ADDRESS)return value;
                // Relative icon paths are resolved against the script's source URL
                try{if(UserScript.webUri(updateUrl)!=null)value=URI.create(updateUrl).resolve(value).toString();}
                catch(IllegalArgumentException ignored){continue;}
                // A value is used only if it is a web URI after resolution; otherwise the next
                // value or key is tried.
                if(UserScript.webUri(value)!=null)return value;
            }
        return "";
    }
}
