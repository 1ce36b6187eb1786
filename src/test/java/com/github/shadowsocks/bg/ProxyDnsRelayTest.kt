/*
 * Exercises ProxyDnsRelay against loopback fakes: a local UDP resolver, and a SOCKS5 proxy whose
 * every CONNECT is served by a TCP DNS server. The DNS packets are built by hand in query and
 * answer. Every helper that opens a socket or starts a relay appends its closing action to
 * closers, and tearDown runs them after each test. One test goes through VpnService and DataStore
 * settings; the others build the relay directly and either send it UDP packets or call its suspend
 * resolve inside runBlocking, counting upstream queries in an AtomicInteger. The last test checks
 * the static packet parsers rule by rule.
 */
package com.github.shadowsocks.bg

import com.github.shadowsocks.preference.DataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ProxyDnsRelayTest {
    /**
     * Closing actions, run in the order they were added, so no socket or relay outlives its test.
     */
    private val closers = ArrayList<() -> Unit>()

    @After
    fun tearDown() = closers.forEach { it() }

    /** A standard query for [name] of [type] with transaction id [id]. */
    private fun query(id: Int, name: String, type: Int = 1): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // The DNS header is twelve bytes: the id as high then low byte, the recursion-desired
        // flag, and counts for one question and no records.
        out.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // Each label is written as a length byte followed by its text, so "a.b" becomes 1 'a' 1
        // 'b'. label.length counts characters, so the names used here are ASCII.
        for (label in name.split('.')) {
            out.write(label.length)
            out.write(label.toByteArray())
        }
        // A zero byte ends the name. Then come the two-byte type (1 for A, 28 for AAAA) and class
        // 1.
        out.write(byteArrayOf(0, (type shr 8).toByte(), type.toByte(), 0, 1))
        return out.toByteArray()
    }

    /** A NOERROR answer to [query] holding one A or AAAA record of [ip] with [ttl]. */
    private fun answer(query: ByteArray, ip: String, ttl: Int = 600): ByteArray {
        val address = InetAddress.getByName(ip).address
        val out = java.io.ByteArrayOutputStream()
        // The answer copies the query's id and its whole question section, so it equals the
        // relay's output only for that same query.
        out.write(query, 0, 2)
        // These are the response flags, then counts of one question and one answer record.
        out.write(byteArrayOf(0x81.toByte(), 0x80.toByte(), 0, 1, 0, 1, 0, 0, 0, 0))
        out.write(query, 12, query.size - 12)
        // The record type follows the address length: 4 bytes give type 1, 16 bytes give 28.
        val type = if (address.size == 4) 1 else 28
        // The record's name is a compression pointer to offset 12, where the question's name
        // starts; the type and class 1 follow.
        out.write(byteArrayOf(0xc0.toByte(), 12, 0, type.toByte(), 0, 1))
        // The TTL is written as four big-endian bytes. Int.MIN_VALUE is written as 0x80000000,
        // which packetRules expects to read back as 2147483648.
        out.write(byteArrayOf((ttl shr 24).toByte(), (ttl shr 16).toByte(), (ttl shr 8).toByte(), ttl.toByte()))
        out.write(byteArrayOf(0, address.size.toByte()))
        out.write(address)
        return out.toByteArray()
    }

    /** A SOCKS5 proxy whose every CONNECT reaches a TCP DNS server answering [ip]; counts the queries. */
    private fun socksDns(ip: String, queries: AtomicInteger): Int {
        val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        closers += { server.close() }
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept throws once tearDown closes the server, which ends this loop.
                val socket = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) {
                    socket.use {
                        val input = DataInputStream(it.getInputStream())
                        val output = DataOutputStream(it.getOutputStream())
                        input.readFully(ByteArray(3))
                        output.write(byteArrayOf(5, 0))
                        val request = ByteArray(10).also(input::readFully)
                        check(request[1].toInt() == 1 && request[9].toInt() == 53)
                        output.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 53))
                        while (true) {
                            // readUnsignedShort throws at the end of the stream, which leaves the
                            // loop and lets use close the socket.
                            val q = ByteArray(try { input.readUnsignedShort() } catch (_: Exception) { break }).also(input::readFully)
                            queries.incrementAndGet()
                            val a = answer(q, ip)
                            output.writeShort(a.size)
                            output.write(a)
                        }
                    }
                }
            }
        }
        return server.localPort
    }

    /**
     * Binds a loopback UDP port only to learn a free number, then closes it at once so the relay
     * can bind that port.
     */
    private fun freeUdpPort() = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }

    private fun ask(port: Int, q: ByteArray): ByteArray = DatagramSocket().use {
        it.soTimeout = 5000
        it.send(DatagramPacket(q, q.size, InetSocketAddress("127.0.0.1", port)))
        val packet = DatagramPacket(ByteArray(2048), 2048)
        it.receive(packet)
        packet.data.copyOf(packet.length)
    }

    @Test
    fun vpnServiceRunsTheRelayThatKeepsALocalChinaAnswer() {
        val local = DatagramSocket(0, InetAddress.getLoopbackAddress())
        closers += { local.close() }
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            while (!local.isClosed) {
                try { local.receive(packet) } catch (_: Exception) { break }
                val a = answer(packet.data.copyOf(packet.length), "223.5.5.5")
                local.send(DatagramPacket(a, a.size, packet.socketAddress))
            }
        }
        val relayPort = freeUdpPort()
        // These are the settings VpnService reads when it starts the relay: local resolver and
        // port, relay port, SOCKS port, remote resolver, and bypassChina on.
        DataStore.localDns = "127.0.0.1"
        DataStore.localDnsPort = local.localPort
        DataStore.portLocalDns = relayPort
        DataStore.portProxy = socksDns("8.8.4.4", AtomicInteger())
        DataStore.remoteDns = "127.0.0.2"
        DataStore.bypassChina = true
        val service = Robolectric.buildService(VpnService::class.java).create().startCommand(0, 1)
        closers += { service.destroy() }

        val q = query(0x1234, "www.baidu.com")
        assertArrayEquals(answer(q, "223.5.5.5"), ask(relayPort, q))
    }

    private fun relay(upstreamIp: String, queries: AtomicInteger, local: (suspend (ByteArray) -> ByteArray?)?): ProxyDnsRelay {
        val relay = ProxyDnsRelay(freeUdpPort(), socksDns(upstreamIp, queries), byteArrayOf(127, 0, 0, 2), true, local)
        closers += { relay.shutdown() }
        return relay
    }

    @Test
    fun queryGoesUpstreamThroughSocksAndTheSecondIsCached() {
        val upstream = AtomicInteger()
        val relay = relay("8.8.4.4", upstream, null)
        relay.start()
        // The listen port is read from the private listenPort field by reflection.
        val port = relay.javaClass.getDeclaredField("listenPort").apply { isAccessible = true }.getInt(relay)

        val first = query(1, "Example.ORG")
        assertArrayEquals(answer(first, "8.8.4.4"), ask(port, first))
        // the cached packet comes back with the second query's id
        val second = query(2, "example.org")
        // The second name differs only in case, yet the stored packet is returned, still spelled
        // as the first query, with byte 1 set to the new id 2. A single upstream query in all
        // proves the cache hit.
        assertArrayEquals(answer(first, "8.8.4.4").also { it[1] = 2 }, ask(port, second))
        assertEquals(1, upstream.get())
    }

    @Test
    fun localAnswerIsKeptForAPrivateAddressAndDroppedForAForeignOne() = runBlocking {
        val upstream = AtomicInteger()
        var localIp = "192.168.1.7"
        // localIp is read on each call, so changing it below changes what the local resolver
        // answers.
        val relay = relay("8.8.4.4", upstream) { q -> answer(q, localIp) }

        val q = query(1, "nas.home")
        // A private address from the local resolver is returned as it is, and upstream is never
        // asked.
        assertArrayEquals(answer(q, "192.168.1.7"), relay.resolve(q))
        assertEquals(0, upstream.get())

        localIp = "93.184.216.34"
        val foreign = query(2, "example.com")
        // A foreign local answer is dropped in favour of the upstream one, which is asked once.
        assertArrayEquals(answer(foreign, "8.8.4.4"), relay.resolve(foreign))
        assertEquals(1, upstream.get())
    }

    @Test
    fun knownProxyDomainIsNeverAskedLocally() = runBlocking {
        val asked = AtomicInteger()
        // The local resolver counts its calls; the expected zero shows this domain only goes
        // upstream.
        val relay = relay("8.8.4.4", AtomicInteger()) { q -> asked.incrementAndGet(); answer(q, "10.0.0.1") }
        val q = query(1, "mail.google.com")
        assertArrayEquals(answer(q, "8.8.4.4"), relay.resolve(q))
        assertEquals(0, asked.get())
    }

    @Test
    fun packetRules() {
        // An AAAA query for a.b with id 7.
        val q = query(7, "a.b", 28)
        assertEquals(ProxyDnsRelay.Question("a.b", 28, 1), ProxyDnsRelay.parseQuestion(q))
        // Setting byte 2 to 0x08 puts opcode 1 in the flags, and parseQuestion then gives null.
        assertNull("a response's flags with opcode 1", ProxyDnsRelay.parseQuestion(q.copyOf().also { it[2] = 0x08 }))
        // Byte 12, the first label's length, set to 0xc0 turns the name into a compression
        // pointer, which is refused.
        assertNull("compressed name", ProxyDnsRelay.parseQuestion(q.copyOf().also { it[12] = 0xc0.toByte() }))
        // Eleven bytes are fewer than the 12-byte header.
        assertNull("too short", ProxyDnsRelay.parseQuestion(q.copyOf(11)))

        assertEquals(600L, ProxyDnsRelay.answerTtlSeconds(answer(q, "1.2.3.4", 600)))
        // A query lacks the response flag, so no TTL is read from it.
        assertNull("not a response", ProxyDnsRelay.answerTtlSeconds(q))
        // 0x83 in byte 2 keeps the response flag and adds the truncation flag, and a truncated
        // answer gives null.
        assertNull("truncated", ProxyDnsRelay.answerTtlSeconds(answer(q, "1.2.3.4").also { it[2] = 0x83.toByte() }))
        // Dropping two bytes cuts into the address, so the record cannot be read.
        assertNull("cut short", ProxyDnsRelay.answerTtlSeconds(answer(q, "1.2.3.4").let { it.copyOf(it.size - 2) }))
        assertEquals("2^31 stays positive", 2147483648L, ProxyDnsRelay.answerTtlSeconds(answer(q, "1.2.3.4", Int.MIN_VALUE)))

        // fd00::1 lies in the IPv6 unique local range; 240e::1 is expected to count as well.
        assertTrue(ProxyDnsRelay.hasChinaOrPrivateIp(answer(q, "fd00::1")))
        assertTrue(ProxyDnsRelay.hasChinaOrPrivateIp(answer(q, "240e::1")))
        assertTrue(ProxyDnsRelay.hasChinaOrPrivateIp(answer(q, "172.20.0.1")))
        assertFalse(ProxyDnsRelay.hasChinaOrPrivateIp(answer(q, "2001:4860::1")))
        assertFalse(ProxyDnsRelay.hasChinaOrPrivateIp(answer(q, "172.32.0.1")))
        // 0x83 in byte 3 sets response code 3, NXDOMAIN, so the private address in the record does
        // not count.
        assertFalse("NXDOMAIN", ProxyDnsRelay.hasChinaOrPrivateIp(answer(q, "10.0.0.1").also { it[3] = 0x83.toByte() }))
    }
}
