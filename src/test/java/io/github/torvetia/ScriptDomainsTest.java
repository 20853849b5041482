/*
 * Checks ScriptDomains.registrable against the bundled public suffix list. Input is lower-cased,
 * and a bare suffix such as co.uk yields the empty string, as does an IPv4 address. A further
 * check confirms that the ad-block engine's own copy of the list is on the class path.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ScriptDomainsTest {
    @Test
    public void registrableDomainsFollowTheShippedPublicSuffixList() throws Exception {
        assertEquals("example.co.uk", ScriptDomains.registrable("a.b.Example.co.uk"));
        assertEquals("city.kawasaki.jp", ScriptDomains.registrable("www.city.kawasaki.jp"));
        assertEquals("foo.bar.ck", ScriptDomains.registrable("www.foo.bar.ck"));
        assertEquals("", ScriptDomains.registrable("co.uk"));
        assertEquals("", ScriptDomains.registrable("192.168.0.1"));
        // The ad-block engine reads its own copy of the same list.
        try (var in = AdBlockEngine.class.getResourceAsStream("/io/github/torvetia/adblock/public_suffix_list.dat")) {
            assertNotNull(in);
        }
    }
}
