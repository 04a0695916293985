package com.dalletor.iptv

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The programme guide of [channel]: the XMLTV guide of its source when it holds the channel's epg
 * id, else the provider's short EPG, with its archive when [archive] (kept in guideCache for 30
 * minutes), else none. Films and episodes carry no guide.
 */
suspend fun MainActivity.guideFor(channel: MainActivity.Channel, archive: Boolean = channel.archiveDays > 0): List<GuideProgramme> {
    if (channel.vod) return episodeLibraryFetch(channel, false)
    xmlGuide["${channel.sourceId}:${channel.id}"]?.let { return it }
    val source = sources.firstOrNull { it.id == channel.sourceId } ?: return emptyList()
    val key = "${source.id}:${channel.streamId}:$archive"
    guideCache.get(key)?.takeIf { System.currentTimeMillis() - it.first < 30 * 60_000L }?.let { return it.second }
    return withContext(Dispatchers.IO) { loadGuide(source, channel, archive, key) }
}

/** The EPG settings of [source]: an XMLTV URL, loaded into the guide and kept as `epg_<id>`. */
fun MainActivity.epgForm(source: PlaylistSource) {
    val screen = panel("${t(R.string.epg_title)} · ${source.name}")
    screen.addView(TvUi.text(this, t(R.string.epg_settings_note), 13f).apply { setPadding(0, 0, 0, TvUi.dp(context, 12)) })
    val url = TvFormUi.input(this, t(R.string.epg_url)).apply { setText(prefs.getString("epg_${source.id}", "")) }
    TvFormUi.labeled(screen, t(R.string.epg_url), url)
    screen.addView(btn(t(R.string.load_epg)) {
        lifecycleScope.launch {
            try { epgFormSync(source, url) } catch (error: Exception) {
                status(t(if (error is ProviderFailure) error.text else R.string.epg_invalid))
            }
        }
    })
}

/** A programme chosen in the live guide: a past one offers its replay, any other plays the channel. */
fun MainActivity.openProgramme(channel: MainActivity.Channel, programme: GuideProgramme) {
    if (programme.end > System.currentTimeMillis()) return play(channel)
    val replay = replayOf(channel, programme) ?: return status(t(R.string.guide_replay_unavailable))
    AlertDialog.Builder(this).setTitle(R.string.replay_guide).setMessage("${programme.timeLabel()}  ·  ${programme.title}")
        .setPositiveButton(R.string.watch_replay) { _, _ -> play(replay, 0) }
        .setNegativeButton(R.string.cancel, null).show()
}

/** [channel] playing [programme] from the provider's timeshift URL, or null without catch-up for it. */
fun MainActivity.replayOf(channel: MainActivity.Channel, programme: GuideProgramme): MainActivity.Channel? {
    val source = sources.firstOrNull { it.id == channel.sourceId && it.type != "m3u" } ?: return null
    if (channel.archiveDays <= 0 || programme.start < System.currentTimeMillis() - channel.archiveDays * 86_400_000L) return null
    return runCatching {
        channel.copy(url = ProviderClient(source.providerZone).replayUrl(source.url, source.user, source.password, channel.streamId, programme.start, programme.end))
    }.getOrNull()
}
