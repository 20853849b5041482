package org.chromium.url;

/** Shaped as ChromeDexIndex finds Chrome's GURL: one String field and one boolean field. */
public class GURL {
    String a;
    boolean b;

    public GURL(String spec) {
        a = spec;
        b = true;
    }
}
