/*
 * Bundles a userId with its Device list; both var fields stay reassignable.
 */
package com.fenletix.bluesurround.android.model

data class PushPayload(
	var userId: String,
	var stations: List<Device>
)
