/*
 * Selects between AUTO, FAST and STABLE buffering behaviour.
 */
package com.dalletor.iptv

enum class BufferMode { AUTO, FAST, STABLE }
