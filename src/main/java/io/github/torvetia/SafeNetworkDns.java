/*
 * An OkHttp Dns that resolves names through the system resolver and refuses the whole lookup if
 * any resulting address is non-public. It blocks loopback, private, link-local, multicast,
 * carrier-grade NAT, benchmarking, unique-local and IPv6 forms that wrap such IPv4 addresses.
 * PUBLIC_ONLY applies this filter to every lookup. NO_DNS_REBINDING lets blocked addresses through
 * only when the hostname is itself localhost or an IP literal, so a name that resolves to a
 * private address is still refused. The static host checks classify strings after stripping
 * brackets and trailing dots.
 */
package io.github.torvetia;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Dns;

final class SafeNetworkDns implements Dns {
    static final SafeNetworkDns PUBLIC_ONLY = new SafeNetworkDns(false);
    static final SafeNetworkDns NO_DNS_REBINDING = new SafeNetworkDns(true);

    private final boolean allowDirectPrivateLiteral;

    private SafeNetworkDns(boolean allowDirectPrivateLiteral) {
        this.allowDirectPrivateLiteral = allowDirectPrivateLiteral;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Rejects a null or empty host before any resolution is attempted.
        if (hostname == null || hostname.isEmpty()) throw new UnknownHostException("Empty host");
        return filterAddresses(hostname, Dns.SYSTEM.lookup(hostname), allowDirectPrivateLiteral);
    }

    static List<InetAddress> filterAddresses(String hostname, List<InetAddress> resolved,
                                             boolean allowDirectPrivateLiteral) throws UnknownHostException {
        if (resolved == null || resolved.isEmpty()) throw new UnknownHostException("No addresses resolved for " + hostname);
        boolean allowBlocked = allowDirectPrivateLiteral && isDirectLoopbackOrIpLiteral(hostname);
        List<InetAddress> allowed = new ArrayList<>(resolved.size());
        for (InetAddress address : resolved) {
            // A single blocked address fails the whole lookup; addresses are not filtered out one
            // by one.
            if (!allowBlocked && isBlockedAddress(address)) throw new UnknownHostException("Blocked non-public address for " + hostname);
            allowed.add(address);
        }
        return allowed;
    }

    static boolean isPrivateOrLoopbackHost(String hostname) {
        if (hostname == null || hostname.isEmpty()) return false;
        String host = stripBracketsAndDot(hostname).toLowerCase(Locale.ROOT);
        // Names under .local count as private here, but isDirectLoopbackOrIpLiteral does not
        // accept them.
        if (host.equals("localhost") || host.endsWith(".localhost") || host.endsWith(".local")) return true;
        if (isIpLiteral(host)) {
            try {
                return isBlockedAddress(InetAddress.getByName(host));
            } catch (UnknownHostException e) {
                // A literal that cannot be turned into an address is treated as private.
                return true;
            }
        }
        return false;
    }

    static boolean isDirectLoopbackOrIpLiteral(String hostname) {
        if (hostname == null || hostname.isEmpty()) return false;
        String host = stripBracketsAndDot(hostname).toLowerCase(Locale.ROOT);
        return host.equals("localhost") || host.endsWith(".localhost") || isIpLiteral(host);
    }

    static boolean isBlockedAddress(InetAddress address) {
        if (address == null) return true;
        // Java's site-local test covers 10/8, 172.16/12 and 192.168/16 for IPv4, and fec0::/10 for
        // IPv6.
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return true;
        byte[] raw = address.getAddress();
        if (raw.length == 4) return isBlockedIpv4(raw);
        // Only 4- and 16-byte addresses are inspected further; any other length is not blocked.
        if (raw.length != 16) return false;
        // IPv4-compatible (::a.b.c.d) and IPv4-mapped (::ffff:a.b.c.d) addresses
        if (hasIpv4Prefix(raw, false) || hasIpv4Prefix(raw, true)) {
            byte[] v4 = new byte[]{raw[12], raw[13], raw[14], raw[15]};
            if (isBlockedIpv4(v4)) return true;
            try {
                InetAddress mapped = InetAddress.getByAddress(v4);
                // Also re-runs the InetAddress flag checks on the embedded address as a plain IPv4
                // address.
                if (mapped instanceof Inet4Address && isBlockedAddress(mapped)) return true;
            } catch (UnknownHostException e) {
                return true;
            }
        }
        // Unique local addresses fc00::/7
        return (raw[0] & 0xfe) == 0xfc;
    }

    /**
     * Requires ten zero bytes, then 00 00 for the compatible form or ff ff for the mapped form.
     */
    private static boolean hasIpv4Prefix(byte[] raw, boolean ffff) {
        for (int i = 0; i < 10; i++) {
            if (raw[i] != 0) return false;
        }
        return ffff ? raw[10] == (byte) 0xff && raw[11] == (byte) 0xff : raw[10] == 0 && raw[11] == 0;
    }

    /**
     * Blocks 0/8, 10/8, 127/8, 100.64/10, 169.254/16, 172.16/12, 192.0.0/24, 192.168/16, 198.18/15
     * and everything from 224 upward. c is only needed for 192.0.0/24.
     */
    private static boolean isBlockedIpv4(byte[] raw) {
        int a = raw[0] & 0xff;
        int b = raw[1] & 0xff;
        int c = raw[2] & 0xff;
        if (a == 0 || a == 10 || a == 127) return true;
        if (a == 100 && b >= 64 && b <= 127) return true;
        if (a == 169 && b == 254) return true;
        if (a == 172 && b >= 16 && b <= 31) return true;
        if (a == 192 && b == 0 && c == 0) return true;
        if (a == 192 && b == 168) return true;
        if (a == 198 && (b == 18 || b == 19)) return true;
        return a >= 224;
    }

    private static String stripBracketsAndDot(String hostname) {
        String host = hostname.trim();
        // Only a bracket pair with content is removed, and only when the string ends with the
        // bracket. For example, "[::1]" becomes "::1" and "Localhost." becomes "localhost" after
        // lowercasing.
        if (host.startsWith("[") && host.endsWith("]") && host.length() > 2) host = host.substring(1, host.length() - 1);
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host;
    }

    private static boolean isIpLiteral(String host) {
        // Any colon counts as IPv6. Besides dotted quads, the second pattern accepts forms such as
        // "2130706433" or "0x7f.1". It relies on the caller having lowercased the host.
        if (host.contains(":")) return true;
        return host.matches("(?:\\d{1,3}\\.){3}\\d{1,3}")
                || host.matches("(?:0x[0-9a-f]+|\\d+)(?:\\.(?:0x[0-9a-f]+|\\d+))*");
    }
}
