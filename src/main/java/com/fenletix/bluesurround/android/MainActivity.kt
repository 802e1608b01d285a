/*
 * Lets the user edit a user id and a publish URL and switch DiscoverService on and off. Both
 * values are saved on every edit to the same preferences file the service reads. Editing either
 * field while discovering stops the service and unchecks the toggle. On creation the activity
 * checks Bluetooth and asks for it to be enabled, then obtains coarse location permission on
 * Android M and up. Once that permission is available, restoreDiscovery restarts the service if
 * the stored flag says discovery was running, and a denial closes the activity.
 */
package com.fenletix.bluesurround.android

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton

class MainActivity : AppCompatActivity() {
    private val REQUEST_BLUETOOTH = 1
    private val REQUEST_ACCESS_LOCATION = 2
    private var preferences: SharedPreferences? = null
    
    /**
     * Each edit of the user id field writes through this setter, so the service reads the latest
     * value at its next publish.
     */
    private var userId
        get() = preferences?.getString(getString(R.string.pref_user_id), "") ?: ""
        set(value) { preferences?.edit()?.putString(getString(R.string.pref_user_id), value)?.apply() }
    /**
     * Clearing the URL field stores an empty string, and the getter then returns INITIAL_URL.
     */
    private var url
        get() = preferences?.getString(getString(R.string.pref_url), "").takeIf { !it.isNullOrEmpty() } ?: INITIAL_URL
        set(value) { preferences?.edit()?.putString(getString(R.string.pref_url), value)?.apply() }
    /**
     * Uses the same key as DiscoverService, which writes true on start and false on stop.
     */
    private var isDiscovering
        get() = preferences?.getBoolean(getString(R.string.pref_discovering), false) ?: false
        set(value) { preferences?.edit()?.putBoolean(getString(R.string.pref_discovering), value)?.apply() }

    private var editUserId: EditText? = null
    private var editUrl: EditText? = null
    private var btnToggle: ToggleButton? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come before the setText calls below, which read userId and url from preferences.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        editUserId = findViewById<EditText>(R.id.editUserId)
        editUserId?.setText(userId, TextView.BufferType.EDITABLE)
        // The watcher is attached after setText, so filling in the stored value neither stops
        // discovery nor rewrites the preference.
        editUserId?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                userId = editable.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Runs before every change. Setting the toggle to false then fires its listener,
                // which also sends ACTION_STOP when the user id is non-empty.
                if (isDiscovering) {
                    perform(ACTION_STOP)
                    btnToggle?.isChecked = false
                }
            }
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        
        editUrl = findViewById<EditText>(R.id.editUrl)
        editUrl?.setText(url, TextView.BufferType.EDITABLE)
        editUrl?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                url = editable.toString()
            }
            
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (isDiscovering) {
                    perform(ACTION_STOP)
                    btnToggle?.isChecked = false
                }
            }
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        
        btnToggle = findViewById<ToggleButton>(R.id.btnToggle)
        // The checked state is restored before the listener is attached, so restoring it does not
        // send ACTION_START.
        btnToggle?.isChecked = isDiscovering
        btnToggle?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: CompoundButton, isChecked: Boolean) {
                // With an empty user id the toggle is forced back off and the field gets focus, so
                // discovery never starts without an id to publish.
                if (editUserId?.text.toString().isEmpty()) {
                    view.isChecked = false
                    editUserId?.requestFocus()
                } else if (isChecked) perform(ACTION_START) else perform(ACTION_STOP)
            }
        })
        
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        if (btAdapter == null) {
            // Without a Bluetooth adapter, the only choice offered is to close the activity.
            AlertDialog.Builder(this)
                .setTitle("Bluetooth not available")
                .setMessage("Your phone does not support Bluetooth!")
                .setPositiveButton("Exit", { dialog, which -> finish() })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        } else if (!btAdapter.isEnabled) {
            val enableBT = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBT, REQUEST_BLUETOOTH)
        }

        // Runs whether or not Bluetooth is present or enabled.
        tryPermissions()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // If the user dismisses the request, grantResults is empty, so any() is false and
            // discovery is still restored; only an explicit denial finishes the activity.
            REQUEST_ACCESS_LOCATION -> if (grantResults.any { it == PackageManager.PERMISSION_DENIED }) {
                finish()
                return
            }
        }
        restoreDiscovery()
    }
    
    private fun tryPermissions() {
        // Before Android M, permissions are granted at install time, so discovery can be restored
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            restoreDiscovery()
        } else {
            when (ContextCompat.checkSelfPermission(baseContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                PackageManager.PERMISSION_GRANTED -> restoreDiscovery()
                PackageManager.PERMISSION_DENIED -> if (ContextCompat.checkSelfPermission(
                        baseContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The user's answer arrives in onRequestPermissionsResult with
                    // REQUEST_ACCESS_LOCATION.
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_ACCESS_LOCATION
                    )
                }
            }
        }
    }

    private fun restoreDiscovery() {
        // Restarts a discovery that was running when the activity was last closed, for example
        // after the app process was restarted.
        if (isDiscovering) {
            // Cleared first; DiscoverService.startDiscovery sets the flag back to true, and tracks
            // its receiver itself, so a service that is still running does not register it twice.
            isDiscovering = false
            perform(ACTION_START)
        }
    }
    
    /**
     * Every start and stop goes through startService, and the service reacts in onStartCommand;
     * the returned ComponentName is ignored by all callers.
     */
    private fun perform(action: String): ComponentName {
        val intent = Intent(this, DiscoverService::class.java)
        intent.action = action
        return startService(intent)
    }
}
