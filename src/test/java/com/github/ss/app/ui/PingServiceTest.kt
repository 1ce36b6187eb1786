/*
 * Tests PingService. It is started with a link and a ping interval and schedules its next ping as
 * an alarm. On each ACTION_PING start it sends the link and the stored service id, then
 * reschedules from the answer. start builds the service and delivers the first start command.
 * nextPingIn reads the single scheduled alarm as whole seconds from now, which is how every test
 * measures the wait that was chosen. Other tests cover the PingStarterReceiver it registers,
 * repeated stops of the VPN core after a refusal, back-off after failures, and teardown on destroy
 * and on timeout.
 */
package com.github.ss.app.ui

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.github.shadowsocks.bg.VpnService
import com.github.ss.app.ApiRule
import com.github.ss.app.utils.TTUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PingServiceTest {
    @get:Rule
    val api = ApiRule()
    /**
     * A getter, so each access uses the current test's application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * A null link leaves both extras out, the case in which no request may be sent; start id 1 is
     * the first start.
     */
    private fun start(link: String? = "ss://abc@h:1", ping: Int = 20): ServiceController<PingService> {
        val intent = Intent(context, PingService::class.java)
        link?.let { intent.putExtra("link", it).putExtra("ping", ping) }
        return Robolectric.buildService(PingService::class.java, intent).create().startCommand(0, 1)
    }

    private fun alarmPing() = Intent(context, PingService::class.java).setAction(PingService.ACTION_PING)

    /** Seconds from now to the one scheduled ping. */
    private fun nextPingIn(): Long {
        val alarm = alarms.scheduledAlarms.single()
        // Uses the elapsed-realtime base, and integer division floors the result, so a 20 s alarm
        // just set reads 20.
        return (alarm.triggerAtMs - SystemClock.elapsedRealtime()) / 1000
    }

    @Test
    fun startSchedulesThePingAndAnsweredPingFollowsTheServersInterval() {
        // The stored service id 7 is sent as the id field.
        TTUtil.savePre("service_id", 7)
        val controller = start()
        assertEquals(20, nextPingIn())
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        val pingReceiver = receivers.single { it.broadcastReceiver is PingStarterReceiver }
        assertTrue(pingReceiver.intentFilter.hasAction(Intent.ACTION_USER_PRESENT))

        api.answer("""{"ret":1,"msg":"ok","ping":45}""")
        // Start ids grow across calls, as they would for a real service.
        controller.get().onStartCommand(alarmPing(), 0, 2)
        val fields = api.fields()
        assertEquals("ss://abc@h:1", fields["link"])
        assertEquals("7", fields["id"])
        assertTrue(fields.keys.containsAll(listOf("imei", "user", "v", "cid")))
        // The answer's ping of 45 replaces the interval and is also persisted.
        assertEquals(45, nextPingIn())
        assertEquals(45, TTUtil.getIntPre("ping"))

        // Destroy cancels the alarm and unregisters the receiver.
        controller.destroy()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.any { it.broadcastReceiver is PingStarterReceiver })
    }

    @Test
    fun refusedPingStopsTheCoreThreeTimesAndThenItself() {
        val controller = start()
        api.answer("""{"ret":0,"msg":"账号已解绑"}""")
        controller.get().onStartCommand(alarmPing(), 0, 2)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // A refusal stops VpnService at once, then twice more within three seconds of simulated
        // time, and only after that does the service stop itself.
        assertEquals(VpnService::class.java.name, app.nextStoppedService.component!!.className)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        repeat(2) { assertEquals(VpnService::class.java.name, app.nextStoppedService.component!!.className) }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals(17, nextPingIn()) // only the start's alarm: no new ping
    }

    @Test
    fun answerArrivingAfterTheServiceIsGoneSchedulesNothing() {
        // Answers are held until the looper idles, so the reply arrives after destroy.
        api.answersWaitForTheLooper()
        val controller = start()
        api.answer("""{"ret":1,"msg":"ok","ping":45}""")
        controller.get().onStartCommand(alarmPing(), 0, 2)
        controller.destroy()
        ShadowLooper.idleMainLooper()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun failuresBackOffFiveSecondsThenThirtyAndOtherAnswersWaitThirty() {
        val controller = start()
        // Queued results: a failure, non-JSON, an array, a failure and a failure. The five waits
        // are 5, 5, 5, 5 and 30 seconds, so the back-off lengthens only on the fifth bad result in
        // a row.
        api.fail()
        api.answer("not json", "[]")
        api.fail()
        api.fail()
        val waits = (1..5).map {
            controller.get().onStartCommand(alarmPing(), 0, it + 1)
            nextPingIn()
        }
        assertEquals(listOf(5L, 5L, 5L, 5L, 30L), waits)

        // A ret value the code does not recognise, such as 3, also waits 30 s.
        api.answer("""{"ret":3,"msg":"?"}""")
        controller.get().onStartCommand(alarmPing(), 0, 9)
        assertEquals(30, nextPingIn())
    }

    @Test
    fun withoutLinkOrServiceIdNoRequestIsSent() {
        val controller = start(link = null)
        // With no link the start alarm is 5 s rather than the 20 passed as ping, and each ping
        // reschedules 5 s without sending a request.
        assertEquals(5, nextPingIn())
        controller.get().onStartCommand(alarmPing(), 0, 2)
        assertEquals(5, nextPingIn())
        assertEquals(0, api.server.requestCount)
    }

    @Test
    fun timeoutLeavesTheForegroundAndStops() {
        val service = start().get()
        // A timeout with start id 3 leaves the foreground and stops using that same id.
        service.onTimeout(3)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(3, shadowOf(service).stopSelfId)
    }

    @Test
    fun unlockStartsPingOnlyWhileACoreServiceRuns() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val receiver = PingStarterReceiver()
        // With no VpnService running, an unlock starts nothing; while one runs, screen-on is
        // ignored and only an unlock starts PingService.
        receiver.onReceive(context, Intent(Intent.ACTION_USER_PRESENT))
        assertNull(app.nextStartedService)

        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(context, VpnService::class.java)
        shadowOf(context.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        receiver.onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(app.nextStartedService)
        receiver.onReceive(context, Intent(Intent.ACTION_USER_PRESENT))
        assertEquals(PingService::class.java.name, app.nextStartedService.component!!.className)
    }
}
