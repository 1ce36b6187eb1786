/*
 * Runs a loopback UDP DNS relay. Each query is answered from a small TTL cache when possible.
 * Otherwise, in smart mode, it may be answered by an optional local resolver, or it is sent over
 * one of eight persistent TCP connections tunnelled through a SOCKS5 proxy on loopback. start()
 * binds the socket and spawns a daemon receive thread that launches one coroutine per datagram;
 * each coroutine calls resolve() and sends the reply back. shutdown() undoes all of this in
 * reverse: it closes the channels and the socket, cancels the scope and joins the thread. The
 * companion's byte-level parsers decide the cache key, the cache lifetime and whether a local
 * answer is kept.
 */
package com.github.shadowsocks.bg

import com.github.shadowsocks.acl.AclRules
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Local DNS relay on 127.0.0.1:[listenPort]. Queries are answered via
 * [localResolver] when its answer holds a China or private address, otherwise
 * they are forwarded to [upstream]:53 over TCP through the local SOCKS port,
 * using a small pool of persistent upstream channels.
 */
internal class ProxyDnsRelay(
        private val listenPort: Int,
        private val socksPort: Int,
        private val upstream: ByteArray,
        private val smartMode: Boolean = true,
        private val localResolver: (suspend (ByteArray) -> ByteArray?)? = null,
) : CoroutineScope {

    /**
     * Dispatchers.IO fits because resolve() blocks on socket reads. SupervisorJob keeps one
     * failing query coroutine from cancelling the others, and the handler only logs at debug
     * level.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, e ->
        Timber.d(e, "ProxyDnsRelay uncaught exception")
    }
    /**
     * Set only after a successful bind in start(). shutdown() reaches both fields through safe
     * calls, so it also works when start() failed or never ran.
     */
    private var socket: DatagramSocket? = null
    private var thread: Thread? = null

    data class Question(val name: String, val type: Int, val klass: Int)

    class CacheEntry(val packet: ByteArray, val expiresAt: Long)
    /**
     * With accessOrder set to true, every get moves the entry to the tail, so removeEldestEntry
     * evicts the least recently used key once a put pushes size past 256. Because gets also
     * reorder the map, reads must hold the same monitor as writes.
     */
    private val cache = object : LinkedHashMap<String, CacheEntry>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>?): Boolean {
            return size > CACHE_MAX
        }
    }

    private val channels = Array(CHANNEL_COUNT) { UpstreamChannel(socksPort, upstream) }
    private val roundRobin = AtomicInteger()

    /**
     * A key exists only when parseQuestion succeeded, and that requires at least 12 bytes, so
     * query[0] and query[1] are present. Expired entries are removed lazily, on lookup. The stored
     * packet is copied, never patched in place.
     */
    private fun cached(key: String, query: ByteArray): ByteArray? {
        val entry = synchronized(cache) {
            val found = cache[key] ?: return null
            if (found.expiresAt <= System.currentTimeMillis()) {
                cache.remove(key)
                return null
            }
            found
        }
        // Rewrite transaction id to match this query.
        val out = entry.packet.copyOf()
        out[0] = query[0]
        out[1] = query[1]
        return out
    }

    private fun exchangeUpstream(query: ByteArray): ByteArray? {
        // Masking works as a modulo only because CHANNEL_COUNT is a power of two. It also keeps
        // the index in range after the counter wraps: 13 gives 5, and Int.MIN_VALUE gives 0.
        val idx = roundRobin.getAndIncrement() and (CHANNEL_COUNT - 1)
        return channels[idx].exchange(query)
    }

    /**
     * Checks the cache first and then picks a route; a key looks like "example.com|1|1". A null
     * result means every route failed, and the caller then sends no reply.
     */
    suspend fun resolve(query: ByteArray): ByteArray? {
        val q = parseQuestion(query)
        val key = q?.let { "${it.name}|${it.type}|${it.klass}" }
        key?.let { cached(it, query)?.let { cached -> return cached } }

        // Upstream is used directly when smart mode is off, when no local resolver exists, or when
        // the question could not be parsed.
        val answer = if (!smartMode) {
            exchangeUpstream(query)
        } else {
            val local = localResolver
            when {
                local == null -> exchangeUpstream(query)
                q == null -> exchangeUpstream(query)
                // Explicit proxied-domain rule: never leak these to local DNS.
                AclRules.isKnownProxyDomain(q.name) -> exchangeUpstream(query)
                else -> {
                    // A null result covers three cases: a timeout after 600 ms, the resolver
                    // itself returning null, and any thrown exception, which is logged.
                    val localAnswer = try {
                        withTimeoutOrNull(600L) { local(query) }
                    } catch (e: Exception) {
                        Timber.d(e, "local dns error for %s", q.name)
                        null
                    }
                    // A local answer is kept only when it holds a matching A/AAAA record.
                    // Otherwise it is discarded, and even a valid local NXDOMAIN or foreign
                    // address is asked again upstream.
                    if (localAnswer != null && hasChinaOrPrivateIp(localAnswer)) {
                        localAnswer
                    } else {
                        exchangeUpstream(query)
                    }
                }
            }
        }

        // Whichever route answered, the reply is offered to the cache; store() may still decline
        // it.
        if (key != null && answer != null) store(key, answer)
        return answer
    }

    private fun store(key: String, answer: ByteArray) {
        // A null TTL skips caching and a TTL of 0 is dropped. Larger values are capped: a TTL of
        // 86400 becomes 300, so the entry expires 300000 ms later.
        val ttl = answerTtlSeconds(answer)?.coerceAtMost(CACHE_TTL_CAP_SEC) ?: return
        if (ttl < 1) return
        val clone = answer.copyOf()
        synchronized(cache) { cache[key] = CacheEntry(clone, System.currentTimeMillis() + ttl * 1000) }
    }

    /**
     * Closing the channels first makes in-flight exchanges fail and return null. Closing the
     * socket makes receive() throw, which ends the loop. The join waits at most 500 ms, and an
     * interrupted join restores the thread's interrupt flag.
     */
    fun shutdown() {
        channels.forEach { it.close() }
        runCatching { socket?.close() }
        cancel()
        runCatching { thread?.join(500) }.onFailure { Thread.currentThread().interrupt() }
    }

    fun start() {
        // The socket is created unbound so reuseAddress can be set before bind. If the bind fails,
        // start() returns without a socket or thread.
        val sock = DatagramSocket(null).apply {
            try {
                reuseAddress = true
                bind(InetSocketAddress("127.0.0.1", listenPort))
            } catch (e: IOException) {
                Timber.e(e, "dns relay bind %d failed", listenPort)
                close()
                return
            }
        }
        socket = sock

        val t = Thread({
            // One buffer is reused for every receive. This works only because the payload is
            // copied out before the next receive overwrites it.
            val buf = ByteArray(2048)
            while (!sock.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try {
                    sock.receive(packet)
                } catch (_: IOException) {
                    break
                }
                // Datagrams shorter than a DNS header are dropped without a reply.
                if (packet.length < 12) continue
                val query = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                val replyTo = InetSocketAddress(packet.address, packet.port)
                // Each query runs concurrently on the relay scope, so replies can leave in a
                // different order than the queries arrived.
                launch {
                    val answer = resolve(query) ?: return@launch
                    try {
                        sock.send(DatagramPacket(answer, answer.size, replyTo))
                    } catch (e: IOException) {
                        Timber.d(e, "dns relay reply failed")
                    }
                }
            }
        }, "ProxyDnsRelay-udp").apply { isDaemon = true; start() }
        thread = t
    }

    /**
     * A persistent TCP DNS connection to [upstream]:53 through the local SOCKS
     * port, reused across queries so each query doesn't cost a handshake.
     * A failed exchange reconnects and retries once.
     */
    class UpstreamChannel(private val socksPort: Int, private val upstream: ByteArray) {
        /**
         * Serialises transact() per channel, so each length-prefixed request and its response stay
         * paired on the shared stream.
         */
        private val lock = Any()
        /**
         * Both fields are volatile because close() reads and writes them without taking the lock.
         */
        @Volatile private var socket: Socket? = null
        @Volatile private var closed = false

        /**
         * isClosed reflects only a local close, so a connection dropped by the peer is still
         * returned here. Its failure then surfaces in transact(), where exchange() reconnects. New
         * sockets get 3 s connect and read timeouts.
         */
        private fun ensure(): Socket {
            socket?.let { if (!it.isClosed) return it }
            val sock = Socket()
            try {
                sock.tcpNoDelay = true
                sock.soTimeout = 3000
                sock.connect(InetSocketAddress("127.0.0.1", socksPort), 3000)
                socksHandshake(sock)
            } catch (e: Exception) {
                runCatching { sock.close() }
                throw e
            }
            socket = sock
            // A close() that ran meanwhile may have missed this socket: it is closed here then.
            if (closed) closeSocket()
            return sock
        }

        /**
         * read() may return fewer bytes than asked, so it loops; end of stream throws
         * EOFException. The 3 s soTimeout bounds each individual read.
         */
        private fun readExact(input: InputStream, n: Int): ByteArray {
            val data = ByteArray(n)
            var read = 0
            while (read < n) {
                val count = input.read(data, read, n - read)
                if (count < 0) throw EOFException()
                read += count
            }
            return data
        }

        /**
         * SOCKS5 with no authentication. The greeting offers one method (0x00) and the proxy must
         * echo 05 00. CONNECT then uses IPv4 address type, the first four bytes of upstream (fewer
         * bytes would make copyInto throw) and port 0x0035, which is 53. The reply's bound address
         * is read and discarded by type: 6 bytes for IPv4, length plus 2 for a domain, 18 for
         * IPv6. This leaves the stream positioned at the first DNS byte.
         */
        private fun socksHandshake(sock: Socket) {
            val output = sock.getOutputStream()
            val input = sock.getInputStream()
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            output.flush()
            val greet = readExact(input, 2)
            if (greet[0].toInt() != 0x05 || greet[1].toInt() != 0x00) throw IOException("socks greeting")

            val request = ByteArray(10)
            request[0] = 0x05
            request[1] = 0x01
            request[2] = 0x00
            request[3] = 0x01 // IPv4
            upstream.copyInto(request, 4, 0, 4)
            request[8] = 0x00
            request[9] = 0x35
            output.write(request)
            output.flush()

            val head = readExact(input, 4)
            if (head[1].toInt() != 0) throw IOException("socks connect ${head[1].toInt()}")
            when (head[3].toInt() and 0xff) {
                0x01 -> readExact(input, 6)
                0x03 -> {
                    val length = readExact(input, 1)[0].toInt() and 0xff
                    readExact(input, length + 2)
                }
                0x04 -> readExact(input, 18)
                else -> throw IOException("socks atyp")
            }
        }

        /**
         * DNS over TCP frames each message with a two-byte big-endian length; a 45-byte query is
         * sent as 00 2D. Replies outside 12..4096 bytes throw. The query's length fits in two
         * bytes because exchange() rejects anything over 2048.
         */
        private fun transact(query: ByteArray): ByteArray {
            val sock = ensure()
            val output = sock.getOutputStream()
            val input = sock.getInputStream()
            output.write(byteArrayOf((query.size shr 8).toByte(), (query.size and 0xff).toByte()))
            output.write(query)
            output.flush()
            val lenBytes = readExact(input, 2)
            val responseLength = ((lenBytes[0].toInt() and 0xff) shl 8) or (lenBytes[1].toInt() and 0xff)
            if (responseLength < 12 || responseLength > 4096) throw IOException("dns length $responseLength")
            return readExact(input, responseLength)
        }

        /**
         * Clearing the field makes the next ensure() build a fresh connection.
         */
        private fun closeSocket() {
            val s = socket
            socket = null
            if (s != null) runCatching { s.close() }
        }

        /**
         * The flag is set before the socket is closed, so a concurrent ensure() notices it.
         * Closing without the lock makes a read blocked in transact() fail at once.
         */
        fun close() {
            closed = true
            socket?.let { runCatching { it.close() } }
        }

        /**
         * After a failure the connection is dropped and the query is retried once on a new one,
         * unless close() ran in between. Because the lock is released between the two attempts,
         * another caller may use the new connection first.
         */
        fun exchange(query: ByteArray): ByteArray? {
            if (closed || query.size > 2048) return null
            return try {
                synchronized(lock) { transact(query) }
            } catch (e: Exception) {
                synchronized(lock) { closeSocket() }
                if (closed) return null
                try {
                    synchronized(lock) { transact(query) }
                } catch (retryError: Exception) {
                    synchronized(lock) { closeSocket() }
                    Timber.d(retryError, "dns upstream error")
                    Timber.d(e, "dns upstream first attempt error")
                    null
                }
            }
        }
    }

    companion object {
        private const val CACHE_MAX = 256
        private const val CACHE_TTL_CAP_SEC = 300L
        /**
         * Must stay a power of two for the mask in exchangeUpstream().
         */
        private const val CHANNEL_COUNT = 8

        /**
         * Big-endian. The 0xff masks undo sign extension, so byte -1 reads as 255.
         */
        private fun readU16(buf: ByteArray, off: Int): Int =
                ((buf[off].toInt() and 0xff) shl 8) or (buf[off + 1].toInt() and 0xff)

        /**
         * Returned as a Long so that TTLs up to 4294967295 stay non-negative; bytes 00 00 0E 10
         * give 3600.
         */
        private fun readU32(buf: ByteArray, off: Int): Long =
                ((buf[off].toLong() and 0xff) shl 24) or
                        ((buf[off + 1].toLong() and 0xff) shl 16) or
                        ((buf[off + 2].toLong() and 0xff) shl 8) or
                        (buf[off + 3].toLong() and 0xff)

        private fun skipName(packet: ByteArray, start: Int): Int {
            var p = start
            var steps = 0
            while (p < packet.size && steps < 128) {
                val len = packet[p].toInt() and 0xff
                if (len == 0) return p + 1
                if (len and 0xc0 == 0xc0) return if (p + 1 < packet.size) p + 2 else -1
                if (len and 0xc0 != 0 || len > 63) return -1
                p += 1 + len
                steps++
            }
            return -1
        }

        /**
         * DNS cache lifetime for a response: min TTL over answer RRs. For
         * negative responses (RCODE 3 / NXDOMAIN) the TTLs of SOA records in
         * the authority section count as well. Returns null for truncated,
         * malformed or otherwise uncacheable responses so the caller skips
         * caching.
         */
        internal fun answerTtlSeconds(packet: ByteArray): Long? {
            if (packet.size < 12) return null
            val flags = readU16(packet, 2)
            // The QR bit must mark a response.
            if ((flags ushr 15) and 1 != 1) return null
            if ((flags ushr 9) and 1 != 0) return null // TC: truncated
            val rcode = flags and 0x0f
            if (rcode != 0 && rcode != 3) return null // only NOERROR or NXDOMAIN
            val qd = readU16(packet, 4)
            val an = readU16(packet, 6)
            val ns = readU16(packet, 8)
            val ar = readU16(packet, 10)
            var p = 12
            // Walk questions to reach the RRs.
            repeat(qd) {
                p = skipName(packet, p)
                if (p < 0) return null
                // Skips the question's QTYPE and QCLASS, four bytes.
                p += 4
                if (p > packet.size) return null
            }
            var minTtl = Long.MAX_VALUE
            var any = false
            val total = an + ns + ar
            // For negatives take the SOA records' own TTLs from the authority section.
            // NXDOMAIN without a SOA returns null — don't negative-cache.
            for (i in 0 until total) {
                val nsStart = skipName(packet, p); if (nsStart < 0) return null
                val rrStart = nsStart + 10; if (rrStart > packet.size) return null
                val type = readU16(packet, nsStart)
                val rttl = readU32(packet, nsStart + 4)
                val rdlen = readU16(packet, nsStart + 8)
                p = rrStart + rdlen; if (p > packet.size) return null
                val isAnswer = i < an
                // With an=2 and ns=1, index 2 is the single authority record.
                val isNegSoa = rcode == 3 && i in an until (an + ns) && type == 6 // SOA
                if (isAnswer || isNegSoa) {
                    if (rttl < minTtl) minTtl = rttl
                    any = true
                }
            }
            return if (any && minTtl != Long.MAX_VALUE) minTtl else null
        }

        /**
         * True if at least one A / AAAA answer in [packet] lies in China or a
         * private range. Any other response returns false, and the caller
         * falls back to upstream.
         */
        internal fun hasChinaOrPrivateIp(packet: ByteArray): Boolean {
            if (packet.size < 12) return false
            val flags = readU16(packet, 2)
            // Any nonzero RCODE rejects the packet.
            if (flags and 0x000f != 0) return false
            val qd = readU16(packet, 4)
            val an = readU16(packet, 6)
            if (an == 0) return false
            var p = 12
            repeat(qd) {
                p = skipName(packet, p)
                if (p < 0) return false
                p += 4
                if (p > packet.size) return false
            }
            // Only the answer section is scanned, and the first match returns true. Records such
            // as CNAME are skipped by their rdlength. A malformed record after a match is never
            // reached.
            repeat(an) {
                val nameEnd = skipName(packet, p)
                if (nameEnd < 0) return false
                val rrStart = nameEnd + 10
                if (rrStart > packet.size) return false
                val type = readU16(packet, nameEnd)
                val rdlen = readU16(packet, nameEnd + 8)
                p = rrStart + rdlen
                if (p > packet.size) return false
                when {
                    type == 1 && rdlen == 4 -> {
                        val ip = packet.copyOfRange(rrStart, rrStart + 4)
                        if (AclRules.isChinaOrPrivateIpv4(ip)) return true
                    }
                    type == 28 && rdlen == 16 -> {
                        val ip = packet.copyOfRange(rrStart, rrStart + 16)
                        if (AclRules.isChinaOrPrivateIpv6(ip)) return true
                    }
                }
            }
            return false
        }

        fun parseIpv4(host: String): ByteArray? {
            val parts = host.trim().split('.')
            if (parts.size != 4) return null
            val out = ByteArray(4)
            for (i in 0 until 4) {
                val value = parts[i].toIntOrNull() ?: return null
                if (value !in 0..255) return null
                out[i] = value.toByte()
            }
            return out
        }

        internal fun parseQuestion(packet: ByteArray): Question? {
            if (packet.size < 12) return null
            val flags = readU16(packet, 2)
            val opcode = (flags ushr 11) and 0x0f
            if (opcode != 0) return null // only standard query
            val qd = readU16(packet, 4)
            if (qd != 1) return null
            var p = 12
            val name = StringBuilder()
            var labels = 0
            while (p < packet.size && labels < 128) {
                val len = packet[p].toInt() and 0xff
                if (len == 0) {
                    p += 1
                    break
                }
                if (len and 0xc0 != 0) return null // compression in question unsupported
                if (len > 63) return null
                if (p + 1 + len > packet.size) return null
                for (i in 1..len) {
                    if ((packet[p + i].toInt() and 0xff) > 127) return null
                }
                if (name.isNotEmpty()) name.append('.')
                name.append(String(packet, p + 1, len, Charsets.US_ASCII).lowercase(Locale.ROOT))
                p += 1 + len
                labels++
            }
            if (p + 4 > packet.size) return null
            val qtype = readU16(packet, p)
            val qclass = readU16(packet, p + 2)
            return Question(name.toString(), qtype, qclass)
        }
    }
}
