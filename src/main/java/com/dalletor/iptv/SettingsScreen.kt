/*
 * Builds the settings panel as one column of rows added top to bottom under three headings, so the
 * order of the calls is the order on screen. Each row comes from a small helper: choice shows
 * "label: value" and opens a single-choice dialog, toggle is a checkbox, and secureToggle is a
 * toggle bound to one boolean key in prefs. The helpers only build views, and every change is
 * written at once through the lambda passed in. That lambda writes to SmartBufferSettings, to
 * prefs, or to the language and style objects. Language and design changes then rebuild the UI
 * through recreate() or home().
 */
package com.dalletor.iptv

import android.graphics.Color
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** The settings screen: playback, general and support sections. */
fun MainActivity.settingsMenu() {
    val screen = panel(t(R.string.settings))
    // One SmartBufferSettings instance is captured by all the smart-buffer rows, and each property
    // assignment in their lambdas is the save.
    val buffer = SmartBufferSettings(this)
    note(screen, R.string.settings_intro)

    heading(screen, R.string.settings_playback)
    heading(screen, R.string.smartbuffer_title)
    note(screen, R.string.buffer_note)
    val modes = BufferMode.entries
    // The option list is built from BufferMode.entries in the same order, so a picked index maps
    // straight back through modes[it].
    choice(screen, R.string.buffer_mode_label, modes.map { t(it.titleRes) }, modes.indexOf(buffer.mode)) {
        buffer.mode = modes[it]; status(t(R.string.buffer_done))
    }
    // If the stored targetSeconds is not in this list, indexOf gives -1. The button then shows an
    // empty value, and the dialog opens with no item checked.
    val seconds = SmartBufferPolicy.bufferSeconds
    // 0 keeps the mode's own profile.
    choice(screen, R.string.buffer_seconds_label, seconds.map { if (it == 0) t(R.string.mode_auto) else t(R.string.buffer_seconds_value, it) },
        seconds.indexOf(buffer.targetSeconds)) { buffer.targetSeconds = seconds[it]; status(t(R.string.buffer_done)) }
    note(screen, R.string.buffer_seconds_help)
    // Cache sizes are in MiB, and 0 switches the disk cache off. For example, picking the third
    // option gives index 2, so cacheMiB becomes 256.
    val sizes = listOf(0, 128, 256, 512)
    choice(screen, R.string.buffer_disk_label, sizes.map { if (it == 0) t(R.string.cache_off) else t(R.string.cache_size, it) },
        sizes.indexOf(buffer.cacheMiB)) { buffer.cacheMiB = sizes[it]; status(t(R.string.buffer_done)) }
    note(screen, R.string.buffer_cache_engine_note)
    // cacheBusy is set before the coroutine launches, so a second press while clearing is still
    // running is refused with cache_busy.
    screen.addView(btn(t(R.string.clear_cache)) {
        // The standard player holds the cache while it plays; one clearing runs at a time.
        if (cacheBusy || engine != null) status(t(R.string.cache_busy))
        else { cacheBusy = true; lifecycleScope.launch { settingsMenuCacheClear(this@settingsMenu) } }
    })
    toggle(screen, R.string.auto_reconnect, buffer.reconnect) { buffer.reconnect = it }
    toggle(screen, R.string.show_health, buffer.showHealth) { buffer.showHealth = it }
    // Each default applies only until the key has been written once: episode autoplay starts on
    // and network seek previews start off.
    secureToggle(screen, R.string.autoplay_episodes, "autoplay_episodes", true)
    secureToggle(screen, R.string.seek_network_preview, "seek_network_preview", false)
    note(screen, R.string.seek_network_preview_note)
    toggle(screen, R.string.video_texture_output, VideoOutputSettings.texture(this)) { VideoOutputSettings.setTexture(this, it) }
    val sizesText = listOf(R.string.subtitle_normal, R.string.subtitle_large, R.string.subtitle_larger)
    // The stored value is the option index. coerceIn keeps a stray value usable, so a stored 5
    // shows subtitle_larger instead of nothing.
    choice(screen, R.string.subtitle_style, sizesText.map { t(it) }, prefs.getInt("subtitle_size", 0).coerceIn(0, 2)) {
        prefs.edit().putInt("subtitle_size", it).apply()
    }
    heading(screen, R.string.compat_player)
    note(screen, R.string.compat_note)
    secureToggle(screen, R.string.compat_vod, "compat_vod", true)
    secureToggle(screen, R.string.compat_software_video, "compat_software_video", false)

    heading(screen, R.string.settings_general)
    val languages = LanguagePolicy.preferences
    // A preference without an entry in LanguagePolicy.names is labelled language_system. A saved
    // preference missing from the list falls back to the first option instead of -1.
    choice(screen, R.string.language_title, languages.map { LanguagePolicy.names[it] ?: t(R.string.language_system) },
        languages.indexOf(AppLanguage.preference(this)).coerceAtLeast(0)) {
        // The activity comes back through attachBaseContext, which wraps it in the saved language.
        AppLanguage.save(this, languages[it]); recreate()
    }
    note(screen, R.string.language_note)
    val designs = DesignPalette.entries
    // The palettes come first and one extra "compatible" item is appended after them. With three
    // palettes, compatibility mode therefore selects index 3.
    val design = if (VisualStyle.original) designs.indexOf(VisualStyle.palette) else designs.size
    choice(screen, R.string.design_title, designs.map { t(designName(it)) } + t(R.string.design_compatible), design) {
        // An index inside the palette range chooses that palette; only the appended last item
        // turns the original style off. home() then redraws with the new style.
        if (it < designs.size) VisualStyle.choose(this, designs[it]) else VisualStyle.select(this, false)
        home()
    }
    note(screen, if (VisualStyle.original) R.string.design_note else R.string.design_fallback)
    // The checkbox shows the inverse of VisualStyle.original, so checked means compatibility, and
    // the saved value is inverted back with !it.
    toggle(screen, R.string.ui_compatibility, !VisualStyle.original) { VisualStyle.select(this, !it); home() }
    note(screen, R.string.ui_compatibility_help)
    screen.addView(btn(t(R.string.manage_playlists)) { sourcesMenu() })
    screen.addView(btn(t(R.string.parental_title)) { parentalMenu() })
    screen.addView(btn(t(R.string.backup_title)) { backupMenu() })
    screen.addView(btn(t(R.string.recordings_storage)) { recordingsMenu() })
    screen.addView(btn(t(R.string.history_clear)) {
        // Clearing history only happens from the dialog's positive button; Cancel and dismissing
        // leave the history untouched.
        AlertDialog.Builder(this).setMessage(t(R.string.history_clear_confirm))
            .setPositiveButton(t(R.string.history_clear)) { _, _ -> clearHistory() }.setNegativeButton(t(R.string.cancel), null).show()
    })

    heading(screen, R.string.settings_support)
    screen.addView(btn(t(R.string.account)) { licenseForm() })
    // CheckUpdateAction is invoked inside lifecycleScope, so the check stops if the activity's
    // lifecycle ends.
    screen.addView(btn(t(R.string.check_updates)) { lifecycleScope.launch { CheckUpdateAction(this@settingsMenu)() } })
    screen.addView(btn(t(R.string.speed_test)) { speedTest() })
    screen.addView(btn(t(R.string.diagnostics_title)) { diagnosticsMenu() })
    screen.addView(btn(t(R.string.request_title)) { contactForm() })
    screen.addView(btn(t(R.string.support_title)) { supportMenu() })
}

/**
 * Being an exhaustive when over DesignPalette, this stops compiling when a new palette is added
 * without a label.
 */
private fun designName(palette: DesignPalette) = when (palette) {
    DesignPalette.ORIGINAL -> R.string.design_original
    DesignPalette.OCEAN -> R.string.design_ocean
    DesignPalette.AMETHYST -> R.string.design_amethyst
}

/**
 * Adds a section title with 16 dp of space above and 8 dp below, so sections are set apart from
 * the rows before them.
 */
private fun MainActivity.heading(screen: LinearLayout, label: Int) =
    screen.addView(TvUi.text(this, t(label), 18f, true).apply { setPadding(0, TvUi.dp(context, 16), 0, TvUi.dp(context, 8)) })


/** A button that shows "label: current"; picking another option saves it through [pick]. */
private fun MainActivity.choice(screen: LinearLayout, label: Int, options: List<String>, current: Int, pick: (Int) -> Unit) {
    // The closure keeps the latest pick, so reopening the dialog checks that item rather than the
    // value the screen was built with.
    var chosen = current
    // The button is created with an empty action and its click listener is replaced below.
    // getOrElse shows an empty value when current is -1 or out of range.
    val button = btn("${t(label)}: ${options.getOrElse(chosen) { "" }}") {} as Button
    button.setOnClickListener {
        AlertDialog.Builder(this).setTitle(t(label)).setSingleChoiceItems(options.toTypedArray(), chosen) { dialog, which ->
            dialog.dismiss()
            chosen = which
            button.text = "${t(label)}: ${options[which]}"
            pick(which)
        }.setNegativeButton(R.string.cancel, null).show()
    }
    screen.addView(button)
}

/** An on/off setting; [save] stores each change. */
private fun MainActivity.toggle(screen: LinearLayout, label: Int, on: Boolean, save: (Boolean) -> Unit) {
    screen.addView(CheckBox(this).apply {
        text = t(label); isChecked = on; setTextColor(Color.WHITE)
        // Full width and wrap height, with 8 dp below each checkbox.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = TvUi.dp(context, 8) }
        // The listener is attached after isChecked is set, so the initial state does not trigger a
        // save.
        setOnCheckedChangeListener { _, checked -> save(checked) }
    })
}

/** An on/off setting kept in the encrypted preferences under [key], where the players read it. */
private fun MainActivity.secureToggle(screen: LinearLayout, label: Int, key: String, default: Boolean) =
    toggle(screen, label, prefs.getBoolean(key, default)) { prefs.edit().putBoolean(key, it).apply() }
