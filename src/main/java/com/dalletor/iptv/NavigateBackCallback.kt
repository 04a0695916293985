/*
 * Sends every system back press to the activity's navigateBack; the callback is enabled from
 * creation.
 */
package com.dalletor.iptv

import androidx.activity.OnBackPressedCallback

internal class NavigateBackCallback(private val activity: MainActivity):OnBackPressedCallback(true){
    override fun handleOnBackPressed(){activity.navigateBack()}
}
