/*
 * Captures a picture mode, player, message and dialog so that a later no-argument call passes them
 * to MainActivity.handlePictureMode.
 */
package com.dalletor.iptv

import androidx.appcompat.app.AlertDialog

class PictureModeAction(
    private val mode: PictureMode,
    private val activity: MainActivity,
    private val player: PicturePlayerView,
    private val message: String,
    private val dialog: AlertDialog,
) : () -> Unit {
    override fun invoke() = MainActivity.handlePictureMode(mode, activity, player, message, dialog)
}
