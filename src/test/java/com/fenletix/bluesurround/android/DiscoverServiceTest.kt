/*
 * Robolectric tests that drive DiscoverService with start and stop intents and with simulated
 * Bluetooth broadcasts, then check what it publishes. Publishing is captured by an in-process HTTP
 * server on a loopback port. Each request is queued as its method, content type and body, and
 * tests poll that queue with a timeout because the post is made off the test thread. Helpers store
 * the user id and URL in shared preferences, enable the shadow adapter, and idle the main looper
 * after each broadcast so receivers have run before anything is asserted. A scan ends with
 * cancelDiscovery plus ACTION_DISCOVERY_FINISHED, after which one JSON POST is expected and
 * discovery should be running again.
 */
package com.fenletix.bluesurround.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log
import com.fasterxml.jackson.databind.ObjectMapper
import com.fenletix.bluesurround.android.model.Device
import com.fenletix.bluesurround.android.model.PushPayload
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DiscoverServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val requests = LinkedBlockingQueue<List<String?>>()
    /**
     * Port 0 makes the OS choose a free port, which serverUrl reads back. Each exchange is
     * recorded as [method, Content-Type, body], so index 2 is always the body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/devices") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests += listOf(exchange.requestMethod, exchange.requestHeaders.getFirst("Content-Type"), body)
            // A length of -1 sends 200 with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    private val serverUrl = "http://127.0.0.1:${server.address.port}/devices"

    /**
     * Every test gets a new instance and so a new server, which is why it is stopped after each
     * one.
     */
    @After
    fun stopServer() = server.stop(0)

    private fun saveSettings(url: String) {
        // Without an enabled adapter the service takes the path that asks to turn Bluetooth on, as
        // bluetoothOffAsksToEnableAndGoesOn shows.
        shadowOf(adapter).setEnabled(true)
        prefs.edit().putString(app.getString(R.string.pref_user_id), "alice")
            .putString(app.getString(R.string.pref_url), url).commit()
    }

    /**
     * Delivers ACTION_START as start id 1, and later commands to the same controller use id 2.
     */
    private fun start() = Robolectric.buildService(DiscoverService::class.java, Intent(ACTION_START)).create().startCommand(0, 1)
    private fun isDiscovering() = prefs.getBoolean(app.getString(R.string.pref_discovering), false)
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // sendBroadcast only queues delivery on the main looper, so idling it makes the service's
        // receiver run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun found(address: String, rssi: Short) = broadcast(Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address))
        .putExtra(BluetoothDevice.EXTRA_RSSI, rssi))

    /** Ends the current scan as the adapter would. */
    private fun finishScan() {
        // Cancelling first leaves adapter.isDiscovering false, so a later true result proves the
        // service restarted the scan itself.
        adapter.cancelDiscovery()
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    }

    private fun json(text: String?) = ObjectMapper().readTree(text)

    /**
     * Polls every 20 ms for up to 10 s because PublishTask logs from a background thread. An empty
     * prefix matches any message at that level.
     */
    private fun awaitLog(tag: String, level: Int, prefix: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowLog.getLogsForTag(tag).none { it.type == level && it.msg.orEmpty().startsWith(prefix) }) {
            assertTrue("no log '$prefix' from $tag", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun discoversContinuouslyAndPublishesEachScan() {
        saveSettings(serverUrl)
        val service = start().get()
        assertTrue(isDiscovering())
        assertTrue(adapter.isDiscovering)
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("Checking your surrounding...", ongoing.text())
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)

        found("00:11:22:33:44:55", -40)
        found("66:77:88:99:AA:BB", -71)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The ongoing notification reports only the latest device found, here the second one at
        // -71 dBm.
        assertEquals("Found 66:77:88:99:AA:BB (-71dBm)", shadowOf(manager).getNotification(service.NOTIFICATION_ID).text())

        finishScan()
        assertTrue(adapter.isDiscovering)
        val published = requests.poll(10, TimeUnit.SECONDS)
        assertEquals(json("""{"userId":"alice","stations":[{"address":"00:11:22:33:44:55","rssi":-40},
            {"address":"66:77:88:99:AA:BB","rssi":-71}]}"""), json(published[2]))

        finishScan()
        // The second scan found nothing and posts an empty stations list, so devices from the
        // earlier scan must have been cleared after publishing.
        assertEquals(json("""{"userId":"alice","stations":[]}"""), json(requests.poll(10, TimeUnit.SECONDS)[2]))
    }

    @Test
    fun bluetoothOffAsksToEnableAndGoesOn() {
        // No settings are saved, so the adapter stays disabled. The enable request needs
        // FLAG_ACTIVITY_NEW_TASK because it is started from a service context, and the discovering
        // flag is still set.
        start()
        val request = shadowOf(app).nextStartedActivity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.action)
        assertTrue(request.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(isDiscovering())
    }

    @Test
    fun missingBluetoothIsToldWithoutADialog() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        start()
        assertEquals("Your phone does not support Bluetooth!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reopenedAppDoesNotRegisterTheReceiverTwice() {
        saveSettings(serverUrl)
        val controller = start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Launching MainActivity with location granted and discovering saved as true starts the
        // service again. That second start command is handed to the same running service.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        found("00:11:22:33:44:55", -40)
        // The device must appear only once in the body even though the service received two start
        // commands.
        finishScan()
        assertEquals(json("""{"userId":"alice","stations":[{"address":"00:11:22:33:44:55","rssi":-40}]}"""),
            json(requests.poll(10, TimeUnit.SECONDS)[2]))
    }

    @Test
    fun stopFromTheNotificationEndsDiscovery() {
        saveSettings(serverUrl)
        val controller = start()
        val notification = shadowOf(controller.get()).lastForegroundNotification
        notification.contentIntent.send()
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity.component)

        // The first notification action is expected to send ACTION_STOP to DiscoverService.
        // Robolectric only records the started service, so the test delivers it to the controller
        // by hand.
        notification.actions[0].actionIntent.send()
        val stop = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, DiscoverService::class.java), stop.component)
        assertEquals(ACTION_STOP, stop.action)
        controller.withIntent(stop).startCommand(0, 2)
        assertFalse(isDiscovering())
        assertFalse(adapter.isDiscovering)
        // Stopping must remove the foreground notification and unregister the ACTION_FOUND
        // receiver, as well as clear the flag and cancel the scan.
        assertTrue(shadowOf(controller.get()).notificationShouldRemoved)
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(BluetoothDevice.ACTION_FOUND)))
        controller.destroy()
    }

    @Test
    fun stopWithoutStartIsHarmless() {
        // ACTION_STOP arrives as the very first command, with no earlier start.
        Robolectric.buildService(DiscoverService::class.java, Intent(ACTION_STOP)).create().startCommand(0, 1).destroy()
        assertFalse(isDiscovering())
    }

    @Test
    fun publishPostsJson() {
        // Calls PublishTask directly, without the service, to check the request format on its own.
        PublishTask(serverUrl).execute(PushPayload("alice", listOf(Device("00:11:22:33:44:55", -40))))
        val (method, contentType, body) = requests.poll(10, TimeUnit.SECONDS)
        assertEquals("POST", method)
        assertEquals("application/json", contentType)
        assertEquals(json("""{"userId":"alice","stations":[{"address":"00:11:22:33:44:55","rssi":-40}]}"""), json(body))
        awaitLog("PublishTask", Log.INFO, "Response: 200")
    }

    @Test
    fun unreachableUrlIsLoggedAndDiscoveryGoesOn() {
        // Nothing is expected to listen on port 1, so the post fails. The failure must only be
        // logged, and scanning must carry on.
        saveSettings("http://127.0.0.1:1/devices")
        start()
        finishScan()
        awaitLog("PublishTask", Log.ERROR, "")
        assertTrue(adapter.isDiscovering)
    }
}
