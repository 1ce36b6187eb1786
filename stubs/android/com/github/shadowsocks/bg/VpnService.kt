// Stand-in for the shadowsocks core's VPN service (a VPN is a device and is not rebuilt): on
// start it reads the link and route and runs the local DNS relay; on stop it ends.
package com.github.shadowsocks.bg

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.github.shadowsocks.preference.DataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

class VpnService : Service() {
    private var relay: ProxyDnsRelay? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val link = DataStore.link
        val bypassChina = DataStore.bypassChina
        Log.i(TAG, "start with link=$link bypassChina=$bypassChina")
        relay?.shutdown()
        val upstream = ProxyDnsRelay.parseIpv4(DataStore.remoteDns) ?: ByteArray(4)
        val localDns = InetSocketAddress(DataStore.localDns, DataStore.localDnsPort)
        relay = ProxyDnsRelay(DataStore.portLocalDns, DataStore.portProxy, upstream, bypassChina) { query ->
            withContext(Dispatchers.IO) { exchangeUdp(localDns, query) }
        }.also { it.start() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        relay?.shutdown()
        relay = null
        Log.i(TAG, "stopped")
        super.onDestroy()
    }

    private fun exchangeUdp(server: InetSocketAddress, query: ByteArray): ByteArray? =
        DatagramSocket().use { socket ->
            socket.soTimeout = 500
            socket.send(DatagramPacket(query, query.size, server))
            val packet = DatagramPacket(ByteArray(2048), 2048)
            socket.receive(packet)
            packet.data.copyOf(packet.length)
        }

    companion object {
        private const val TAG = "VpnService"
    }
}
