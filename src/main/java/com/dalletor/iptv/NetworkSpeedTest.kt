/*
 * Measures download bandwidth, latency and jitter against an HTTP endpoint that returns the
 * requested number of bytes. run drives the sequence: a 250,000-byte warm-up, twelve zero-byte
 * requests for latency, then the download stages from SpeedMeasurementPolicy, each fetched by
 * measure on the IO dispatcher. measure and run share receivedTotal and deadline, which run
 * resets, so runs on one instance must not overlap. cancel may come from another thread and aborts
 * the call in flight through the atomic reference. measureResult turns the samples into a Result
 * and marks it partial when a transfer failed.
 */
package com.dalletor.iptv

import android.content.Context
import com.dalletor.iptv.SpeedMeasurementPolicy.Transfer
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal class NetworkSpeedTest(
    private val client: OkHttpClient,
    private val endpoint: String,
    private val nanoTime: () -> Long = System::nanoTime
) {
    data class Result(
        val downloadMbps: Double,
        val latencyMs: Double,
        val jitterMs: Double,
        val samples: Int,
        val downloadedBytes: Long,
        val partial: Boolean = false
    )

    /**
     * Lets cancel abort the call in flight from another thread.
     */
    private val call = java.util.concurrent.atomic.AtomicReference<okhttp3.Call?>()
    /**
     * Never reset, so once cancel is called every later run or measure throws
     * CancellationException.
     */
    @Volatile private var canceled = false
    /**
     * Counts bytes across every transfer of one run and is held under MAX_BYTES.
     */
    private var receivedTotal = 0L
    private var deadline = 0L

    fun cancel() {
        canceled = true
        call.getAndSet(null)?.cancel()
    }

    private fun checkRunning() {
        if (canceled) throw CancellationException("Speed test cancelled")
    }

    private suspend fun measure(requestedBytes: Int): Transfer = withContext(Dispatchers.IO) {
        ensureActive()
        checkRunning()
        // Refuses to start a transfer that could push the run's total past the cap.
        if (receivedTotal + requestedBytes > SpeedMeasurementPolicy.MAX_BYTES) throw IOException("SPEED_DATA_LIMIT")
        // Milliseconds left before the deadline; with 3,500 ms left, the call timeout below
        // becomes 3,500 ms instead of 12,000.
        val remaining = ((deadline - nanoTime()) / 1_000_000L)
        if (remaining <= 0) throw IOException("SPEED_TIME_LIMIT")
        val request = Request.Builder()
            .url("$endpoint?bytes=$requestedBytes&samplecast=${java.util.UUID.randomUUID()}")
            .header("User-Agent", "SamplecastSpeedTest/${BuildConfig.VERSION_NAME}")
            .header("Cache-Control", "no-cache, no-store")
            .header("Accept-Encoding", "identity")
            .build()
        val activeCall = client.newCall(request)
        activeCall.timeout().timeout(minOf(12_000L, remaining), java.util.concurrent.TimeUnit.MILLISECONDS)
        // Registering before the second check means a cancel arriving between creation and
        // registration is still noticed.
        call.set(activeCall)
        checkRunning()
        // The clock starts before execute, so elapsed time includes the request round trip; this
        // is why zero-byte transfers serve as latency samples.
        val startedAt = nanoTime()
        val expectedBytes = requestedBytes.toLong()
        var received = 0L
        try {
            activeCall.execute().use { response ->
                if (!response.isSuccessful) throw IOException("SPEED_HTTP_${response.code}")
                if (response.cacheResponse != null) throw IOException("SPEED_CACHED_RESPONSE")
                val body = response.body ?: throw IOException("SPEED_NO_BODY")
                // An unknown length reports -1 and is accepted; the byte count is then checked
                // after reading.
                if (body.contentLength() >= 0 && body.contentLength() != expectedBytes) throw IOException("SPEED_RESPONSE_LENGTH")
                if (response.header("Content-Encoding")?.let { it != "identity" } == true) throw IOException("SPEED_ENCODED_RESPONSE")
                body.byteStream().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        ensureActive(); checkRunning()
                        // Ask for one byte more than expected so an oversized response is detected
                        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), expectedBytes - received + 1).toInt())
                        if (read < 0) break
                        received += read
                        receivedTotal += read
                        if (received > expectedBytes || receivedTotal > SpeedMeasurementPolicy.MAX_BYTES) throw IOException("SPEED_RESPONSE_LIMIT")
                    }
                }
                if (received != expectedBytes) throw IOException("SPEED_RESPONSE_TRUNCATED")
                return@withContext Transfer(received, (nanoTime() - startedAt) / 1_000_000.0)
            }
        } finally {
            // Clears the reference only if it still holds this call, leaving a newer one
            // untouched.
            call.compareAndSet(activeCall, null)
        }
    }

    suspend fun run(progress: (Int) -> Unit): Result {
        checkRunning()
        receivedTotal = 0L
        // The whole run has 45 seconds; measure throws SPEED_TIME_LIMIT once it passes.
        deadline = nanoTime() + 45_000_000_000L
        val latency = mutableListOf<Double>()
        val transfers = mutableListOf<Transfer>()
        var interrupted = false

        try {
            // Warm-up transfer whose timing is discarded.
            measure(250_000)
            repeat(12) { index ->
                latency += measure(0).elapsedMs
                // Progress climbs 2, 4, … 24 over the twelve latency samples.
                progress((index + 1) * 2)
                kotlinx.coroutines.delay(50)
            }
            var plannedSample = 0
            for ((bytes, attempts) in SpeedMeasurementPolicy.stages) {
                val stage = mutableListOf<Transfer>()
                repeat(attempts) {
                    stage += measure(bytes); transfers += stage.last()
                    // The third download sample reports 25 + 3 × 7 = 46.
                    progress(25 + ++plannedSample * 7)
                }
                // Stops at the first stage with at least two transfers whose median time reaches
                // one second, so later stages are not run.
                if (stage.size >= 2 && SpeedMeasurementPolicy.percentile(stage.map { it.elapsedMs }, 0.5) >= 1_000.0) break
            }
        } catch (_: IOException) {
            // A failed transfer ends the test early; the samples gathered so far form a partial result
            coroutineContext.ensureActive(); checkRunning()
            interrupted = true
        }
        return measureResult(progress, latency, transfers, interrupted)
    }

    private suspend fun measureResult(
        progress: (Int) -> Unit,
        latency: List<Double>,
        transfers: List<Transfer>,
        partial: Boolean
    ): Result {
        coroutineContext.ensureActive(); checkRunning()
        // An error during warm-up or latency leaves fewer than twelve samples, so the whole test
        // fails instead of giving a partial result.
        if (latency.size != 12) throw IOException("SPEED_INCOMPLETE_LATENCY")
        // The policy's IllegalArgumentException is mapped to an IOException.
        val bandwidth = try {
            SpeedMeasurementPolicy.bandwidth(transfers)
        } catch (_: IllegalArgumentException) {
            throw IOException("SPEED_INSUFFICIENT_SAMPLES")
        }
        progress(100)
        return Result(
            downloadMbps = bandwidth,
            latencyMs = SpeedMeasurementPolicy.percentile(latency, 0.5),
            jitterMs = SpeedMeasurementPolicy.jitter(latency),
            samples = transfers.count { it.usable },
            downloadedBytes = receivedTotal,
            partial = partial
        )
    }

    /**
     * Builds a client with no cache or redirects.
     */
    constructor(context: Context) : this(
        OkHttpClient.Builder()
            .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(12, java.util.concurrent.TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).cache(null)
            .build(),
        "https://speed.cloudflare.com/__down"
    )
}
