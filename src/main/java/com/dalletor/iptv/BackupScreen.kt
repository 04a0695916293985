package com.dalletor.iptv

/** The backup screen: an encrypted backup to a picked file, and its restore. */
fun MainActivity.backupMenu() {
    panel(t(R.string.backup_title))
}
