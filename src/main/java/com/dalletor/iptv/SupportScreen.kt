package com.dalletor.iptv

import org.json.JSONObject

fun MainActivity.supportIndicator() {}

internal fun MainActivity.supportCleanup(client: RemoteSupportClient, session: RemoteSupportClient.Session) {}

suspend fun MainActivity.supportConsent(agent: String): Boolean = false

suspend fun MainActivity.executeSupportCommand(command: JSONObject): JSONObject = JSONObject().put("ok", false)
