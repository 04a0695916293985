package com.dalletor.iptv

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Counts the bytes read through this stream and fails once more than [limit] bytes have been read.
 */
class BoundedInputStream(input: InputStream, private val limit: Long) : FilterInputStream(input) {
    private var count = 0L

    private fun add(value: Int): Int {
        if (value > 0) {
            count += value
            // Exactly limit bytes succeed; the next byte throws.
            if (count > limit) throw IOException("Input limit")
        }
        // EOF (-1) and zero-length reads pass through uncounted.
        return value
    }

    override fun read(): Int {
        val read = `in`.read()
        if (read >= 0) add(1)
        return read
    }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = add(`in`.read(buffer, offset, length))
}
