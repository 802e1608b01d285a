/*
 * Runs Bluetooth discovery in repeated rounds as a foreground service and publishes each round's
 * findings. ACTION_START registers a receiver for found-device and discovery-finished broadcasts,
 * sets the shared discovering flag, starts a scan and shows the foreground notification. Each
 * found device updates that notification and is appended to the round's list. When a round
 * finishes, the list is posted with the user id through PublishTask, and while the flag is still
 * true a new round begins. ACTION_STOP, destruction and low memory unregister the receiver, clear
 * the flag, cancel the scan and remove the notification; the preferences file and keys are shared
 * with MainActivity.
 */
package com.fenletix.bluesurround.android

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.fenletix.bluesurround.android.model.Device
import com.fenletix.bluesurround.android.model.PushPayload

class DiscoverService : Service() {
    private val LOG_TAG = DiscoverService::class.java.simpleName
    private var preferences: SharedPreferences? = null
    private var btAdapter: BluetoothAdapter? = null
    private var notificationManager: NotificationManager? = null
    /**
     * One id serves both startForeground and notify, so each found device replaces the foreground
     * notification instead of adding a new one.
     */
    val NOTIFICATION_ID = 1
    val REQUEST_CODE_STOP = 2
    /**
     * Holds the devices of the current round only; it is cleared when discovery starts and again
     * before each follow-up scan.
     */
    private val devices = mutableListOf<Device>()
    /**
     * Tracks whether btReceiver is registered with this instance.
     */
    private var isRegistered = false
    
    private val userId
        get() = preferences?.getString(getString(R.string.pref_user_id), "") ?: ""
    /**
     * A missing or empty stored value falls back to INITIAL_URL, so a cleared URL field still
     * yields a usable address.
     */
    private val url
        get() = preferences?.getString(getString(R.string.pref_url), "").takeIf { !it.isNullOrEmpty() } ?: INITIAL_URL
    /**
     * Backed by preferences rather than a field, so writes made by MainActivity under the same key
     * are seen here. While preferences is null, reads give false and writes are skipped.
     */
    private var isDiscovering
        get() = preferences?.getBoolean(getString(R.string.pref_discovering), false) ?: false
        set(value) { preferences?.edit()?.putBoolean(getString(R.string.pref_discovering), value)?.apply() }
    
    /**
     * Binding is not supported; the service is driven only through startService intents.
     */
    override fun onBind(intent: Intent): IBinder? = null
    
    override fun onCreate() {
        super.onCreate()
        // This must run before userId, url or isDiscovering are read, because they return defaults
        // while preferences is null.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // When the adapter is null, the later btAdapter?. calls are skipped, so start and stop
        // still run without scanning.
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        if (btAdapter == null) {
            // A service has no window for a dialog, so the message is shown as a toast.
            Toast.makeText(this, "Your phone does not support Bluetooth!", Toast.LENGTH_LONG).show()
        } else if (!btAdapter.isEnabled) {
            // A service starts an activity only in a new task.
            val enableBT = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // startActivity returns at once, so the service carries on without waiting for the
            // user's answer.
            startActivity(enableBT)
        }
        this.btAdapter = btAdapter
    }
    
    /**
     * A null intent, an empty action or an unknown action does nothing here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (!TextUtils.isEmpty(action)) {
            if (action == ACTION_START) {
                startDiscovery()
            } else if (action == ACTION_STOP) {
                cancelDiscovery()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }
    
    override fun onDestroy() {
        // Teardown stops the receiver and the scan the same way ACTION_STOP does.
        cancelDiscovery()
    }
    
    override fun onLowMemory() {
        cancelDiscovery()
    }
    
    private fun startDiscovery() {
        // Clearing the list keeps devices from an earlier run out of the first published payload.
        devices.clear()
        // Register for broadcasts when a device is discovered
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // Unregistering first avoids registering it twice when START arrives again. The flag in
        // preferences can't tell, as MainActivity clears it and it outlives this service.
        if (isRegistered) unregisterReceiver(btReceiver)
        registerReceiver(btReceiver, filter)
        isRegistered = true
        // The flag is set before the scan starts, so the first finished broadcast already
        // schedules the next round.
        isDiscovering = true
        btAdapter?.startDiscovery()
        showNotification()
    }
    
    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example on a second STOP or on destroy after a stop. The exception is logged, and the flag,
     * scan and foreground state are still reset.
     */
    private fun cancelDiscovery() {
        // Unregister broadcast listeners
        try {
            unregisterReceiver(btReceiver)
            isRegistered = false
        } catch (ex: IllegalArgumentException) {
            Log.e(LOG_TAG, ex.message, ex)
        }
        isDiscovering = false
        btAdapter?.cancelDiscovery()
        stopForeground(true)
    }
    
    private val btReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.d(LOG_TAG, "Bluetooth $action")
            //Finding devices
            when (action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // Get the BluetoothDevice object from the Intent
                    val btDev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // Short.MIN_VALUE is the fallback when the broadcast carries no signal
                    // strength.
                    val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                    val device = Device(btDev.address, rssi)
                    Log.d(LOG_TAG, "Bluetooth device found $device")
                    showNotification(device)
                    // No de-duplication is done, so a device reported twice in one round appears
                    // twice in the payload.
                    devices += device
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // toList copies the list, so the clear below does not change what the
                    // background task sends.
                    PublishTask(url).execute(PushPayload(userId, devices.toList()))
                    // A false flag ends the cycle after this publish, with no new scan.
                    if (isDiscovering) {
                        devices.clear()
                        btAdapter?.startDiscovery()
                    }
                }
            }
        }
    }
    
    /**
     * A null device gives the initial "Checking" notification and promotes the service to
     * foreground. A device updates the same notification with its address and RSSI, for example
     * "Found 00:11:22:33:44:55 (-60dBm)".
     */
    private fun showNotification(device: Device? = null) {
        val showIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(applicationContext, MainActivity::class.java),
            0
        )
        // This PendingIntent sends ACTION_STOP back to this service through onStartCommand.
        val stopIntent = PendingIntent.getService(
            applicationContext,
            REQUEST_CODE_STOP,
            Intent(ACTION_STOP, null, applicationContext, DiscoverService::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(applicationContext)
            .setSmallIcon(R.drawable.ic_bluetooth)
            .setUsesChronometer(true)
            .setContentTitle("Blue Surround")
            .setContentText(if (device != null) "Found ${device.address} (${device.rssi}dBm)" else "Checking your surrounding...")
            .setContentIntent(showIntent)
            .addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Stop",
                    stopIntent
                )
            )
            .setOngoing(true)
        
        // Public visibility shows the full content on the lock screen; the call is made only on
        // API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }
        if (device == null) startForeground(NOTIFICATION_ID, builder.build()) else notificationManager?.notify(
            NOTIFICATION_ID, builder.build()
        )
    }
}
