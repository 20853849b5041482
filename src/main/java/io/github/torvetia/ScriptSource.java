package io.github.torvetia;

final class ScriptSource {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ScriptSource() {}

    static String asciiJson(String value) {
        int first = 0;
        while (first < value.length() && value.charAt(first) <= 0x7f) first++;
        if (first == value.length()) return value;
        StringBuilder out = new StringBuilder(value.length());
        out.append(value, 0, first);
        for (int i = first; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch <= 0x7f) out.append(ch);
            else out.append("\\u").append(HEX[ch >>> 12]).append(HEX[ch >>> 8 & 15])
                    .append(HEX[ch >>> 4 & 15]).append(HEX[ch & 15]);
        }
        return out.toString();
    }

    /**
     * Throws instead of sending when any char above 0x7f remains, meaning asciiJson was not
     * applied.
     */
    static String requireAscii(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 0x7f) {
                throw new IllegalStateException("预注册配置未正确转义，已停止发送以避免浏览器无响应");
            }
        }
        return value;
    }
}
