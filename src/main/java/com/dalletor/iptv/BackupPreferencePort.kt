package com.dalletor.iptv

/** Grouped preference storage read and written by backup transactions. */
interface BackupPreferencePort {
    fun read(group: String, keys: Set<String>): Map<String, Any?>
    /**
     * A null value removes the key; false means nothing was persisted.
     */
    fun write(group: String, values: Map<String, Any?>): Boolean
}
