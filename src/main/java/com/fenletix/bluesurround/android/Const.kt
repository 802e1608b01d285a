/*
 * Intent action names for starting and stopping discovery, and the fallback publish URL.
 */
package com.fenletix.bluesurround.android

val ACTION_START = "com.fenletix.bluesurround.getACTION_START"
val ACTION_STOP = "com.fenletix.bluesurround.getACTION_STOP"

val INITIAL_URL = "http://publish.example"
