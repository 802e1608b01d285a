/*
 * Robolectric tests for MainActivity, covering its saved user id and URL fields, the discovery
 * toggle, and the Bluetooth and location permission flows. Settings are written straight into the
 * shared preferences file before each launch. The activity's requests to DiscoverService are
 * observed as the actions of the service intents it starts, read one by one from the shadow
 * application. Dialogs, focus and finishing are checked through Robolectric shadows.
 */
package com.fenletix.bluesurround.android

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.ToggleButton
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    private val coarseLocation = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * discovering defaults to false, so the toggle starts unchecked unless a test asks otherwise.
     */
    private fun save(userId: String, discovering: Boolean = false) = prefs.edit()
        .putString(app.getString(R.string.pref_user_id), userId)
        .putBoolean(app.getString(R.string.pref_discovering), discovering).commit()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.userIdField() = findViewById<EditText>(R.id.editUserId)
    private fun MainActivity.urlField() = findViewById<EditText>(R.id.editUrl)
    private fun MainActivity.toggle() = findViewById<ToggleButton>(R.id.btnToggle)
    /**
     * nextStartedService removes the intent it returns, so each call yields the next start or stop
     * in order, and null once none are left.
     */
    private fun nextServiceAction() = shadowOf(app).nextStartedService?.action

    @Test
    fun opensWithSavedUserIdAndUrl() {
        launch().apply {
            // With nothing saved, the user id is empty and the URL field shows INITIAL_URL.
            assertEquals("", userIdField().text.toString())
            assertEquals(INITIAL_URL, urlField().text.toString())
        }
        save("alice", discovering = true)
        prefs.edit().putString(app.getString(R.string.pref_url), "http://127.0.0.1:8080/scan").commit()
        launch().apply {
            assertEquals("alice", userIdField().text.toString())
            assertEquals("http://127.0.0.1:8080/scan", urlField().text.toString())
            assertTrue(toggle().isChecked)
        }
    }

    @Test
    fun editsAreSavedAndStopDiscovery() {
        save("alice", discovering = true)
        val activity = launch()
        // The edit is saved at once. Because discovery was on, it also sends ACTION_STOP and
        // unchecks the toggle.
        activity.userIdField().setText("bob")
        assertEquals("bob", prefs.getString(app.getString(R.string.pref_user_id), null))
        assertEquals(ACTION_STOP, nextServiceAction())
        assertFalse(activity.toggle().isChecked)
        activity.urlField().setText("http://127.0.0.1:9/devices")
        assertEquals("http://127.0.0.1:9/devices", prefs.getString(app.getString(R.string.pref_url), null))
    }

    @Test
    fun toggleStartsAndStopsDiscovery() {
        save("alice")
        val toggle = launch().toggle()
        toggle.performClick()
        assertEquals(ACTION_START, nextServiceAction())
        toggle.performClick()
        assertEquals(ACTION_STOP, nextServiceAction())
    }

    @Test
    fun toggleStaysOffWithoutUserId() {
        val activity = launch()
        // Focus is moved away first, so the focus check at the end proves the activity moved it
        // back to the user id field.
        activity.urlField().requestFocus()
        activity.toggle().performClick()
        assertFalse(activity.toggle().isChecked)
        assertNull(nextServiceAction())
        assertTrue(activity.userIdField().hasFocus())
    }

    @Test
    fun bluetoothOffAsksToEnableAndMissingBluetoothExits() {
        // Location is granted here, so the only request made at launch is the one to enable the
        // disabled adapter.
        shadowOf(app).grantPermissions(*coarseLocation)
        val request = shadowOf(launch()).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)

        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val activity = launch()
        // When Bluetooth is unsupported, an AlertDialog is shown whose positive button reads Exit.
        // Idling the looper after the click lets the dismissal finish the activity.
        val exit = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Exit", exit.text.toString())
        exit.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun locationIsAskedForAndGrantResumesDiscovery() {
        save("alice", discovering = true)
        val activity = launch()
        // Without the permission, the activity asks for coarse location and starts nothing until a
        // result arrives.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(coarseLocation, asked.requestedPermissions)
        assertNull(nextServiceAction())
        activity.onRequestPermissionsResult(asked.requestCode, coarseLocation, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(ACTION_START, nextServiceAction())

        // When the permission is already held, a launch with discovering true starts the service
        // with no request at all.
        save("alice", discovering = true)
        shadowOf(app).grantPermissions(*coarseLocation)
        launch()
        assertEquals(ACTION_START, nextServiceAction())
    }

    @Test
    fun locationDenialClosesTheApp() {
        val activity = launch()
        val asked = shadowOf(activity).lastRequestedPermission
        // Denying location must finish the activity.
        activity.onRequestPermissionsResult(asked.requestCode, coarseLocation, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }
}
