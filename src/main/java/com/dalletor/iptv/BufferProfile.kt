/*
 * Immutable minimum, maximum, start and resume buffer durations.
 */
package com.dalletor.iptv

data class BufferProfile(val minMs: Int, val maxMs: Int, val startMs: Int, val resumeMs: Int)
