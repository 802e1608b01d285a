package com.fenletix.bluesurround.android

import android.os.AsyncTask
import android.util.Log

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.kevinsawicki.http.HttpRequest
import com.fenletix.bluesurround.android.model.PushPayload

/**
 * One POST of JSON per execute call.
 */
class PublishTask(private val url: String) : AsyncTask<PushPayload, Void, Void>() {
    val LOG_TAG = PublishTask::class.java.simpleName

    override fun doInBackground(vararg param: PushPayload): Void? {
        try {
            // param is a vararg array. With one payload, this writes a single JSON object rather
            // than an array of one, while its stations stay an array even with one device.
            val payload = ObjectMapper().writeValueAsString(param.singleOrNull() ?: param)
            Log.i(LOG_TAG, "Publishing: POST $url\n$payload")
            val request = HttpRequest.post(url)
            request.header("Content-Type", "application/json")
            val response = request.send(payload)
            Log.i(LOG_TAG, "Response: ${response.code()}")
            request.disconnect()
        } catch (e: Throwable) {
            Log.e(LOG_TAG, e.message, e)
        }
        return null
    }
}
