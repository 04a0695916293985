package com.dalletor.iptv

import org.json.JSONObject

/** Remote support: start or stop a session that the support desk can drive. */
fun MainActivity.supportMenu() {
    panel(t(R.string.support_title))
}

fun MainActivity.supportIndicator() {}

internal fun MainActivity.supportCleanup(client: RemoteSupportClient, session: RemoteSupportClient.Session) {}

suspend fun MainActivity.supportConsent(agent: String): Boolean = false

suspend fun MainActivity.executeSupportCommand(command: JSONObject): JSONObject = JSONObject().put("ok", false)
