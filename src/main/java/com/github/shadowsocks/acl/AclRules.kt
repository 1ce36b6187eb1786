/*
 * Answers whether a DNS name is listed as proxied and whether an address lies in a private or
 * China range. Names match exactly or through a parent suffix; addresses match a CIDR of the same
 * byte length whose prefix bits agree. The China ranges and proxied names are read once, on first
 * use of the object.
 */
package com.github.shadowsocks.acl

import java.net.InetAddress
import java.util.Locale

/**
 * Routing rules of the DNS relay: private and reserved ranges (here), China address ranges and
 * known proxied domains (the [bypass_list] and [proxy_list] sections of china.acl beside this class).
 */
object AclRules {
    private class Cidr(val address: ByteArray, val prefix: Int) {
        fun contains(ip: ByteArray): Boolean {
            if (ip.size != address.size) return false
            var bits = prefix
            var i = 0
            while (bits > 0) {
                val mask = if (bits >= 8) 0xff else (0xff shl (8 - bits)) and 0xff
                if ((ip[i].toInt() xor address[i].toInt()) and mask != 0) return false
                bits -= 8
                i++
            }
            return true
        }
    }

    /**
     * The text must contain a slash; the address before it may be IPv4 or IPv6, giving 4 or 16
     * bytes.
     */
    private fun cidr(text: String): Cidr {
        val slash = text.indexOf('/')
        return Cidr(InetAddress.getByName(text.substring(0, slash)).address, text.substring(slash + 1).toInt())
    }

    private val privateRanges = listOf(
        "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12",
        "192.0.0.0/24", "192.168.0.0/16", "198.18.0.0/15", "224.0.0.0/4", "240.0.0.0/4",
        "::/127", "fc00::/7", "fe80::/10", "ff00::/8"
    ).map(::cidr)

    private val chinaRanges = ArrayList<Cidr>()
    private val proxyDomains = HashSet<String>()

    /**
     * Stays below the declarations of chinaRanges and proxyDomains because object initializers run
     * top to bottom. Lines before the first header, or under any other header, are skipped.
     */
    init {
        var section = ""
        AclRules::class.java.getResourceAsStream("china.acl")!!.bufferedReader().useLines { lines ->
            for (raw in lines) {
                val line = raw.substringBefore('#').trim()
                when {
                    line.isEmpty() -> {}
                    line.startsWith("[") -> section = line
                    section == "[bypass_list]" -> chinaRanges.add(cidr(line))
                    section == "[proxy_list]" -> proxyDomains.add(line.lowercase(Locale.ROOT))
                }
            }
        }
    }

    /** The name, or one of its parent domains, is listed as proxied. */
    fun isKnownProxyDomain(name: String): Boolean {
        var domain = name.lowercase(Locale.ROOT).trimEnd('.')
        while (true) {
            if (domain in proxyDomains) return true
            val dot = domain.indexOf('.')
            if (dot < 0) return false
            domain = domain.substring(dot + 1)
        }
    }

    fun isChinaOrPrivateIpv4(ip: ByteArray): Boolean = ip.size == 4 && inRanges(ip)

    fun isChinaOrPrivateIpv6(ip: ByteArray): Boolean = ip.size == 16 && inRanges(ip)

    private fun inRanges(ip: ByteArray) = privateRanges.any { it.contains(ip) } || chinaRanges.any { it.contains(ip) }
}
