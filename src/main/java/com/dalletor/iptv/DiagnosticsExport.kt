/*
 * Writes diagnostics to the URI on the IO dispatcher and shows success or failure as status.
 */
package com.dalletor.iptv

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.exportDiagnostics(uri: Uri) {
    try { withContext(Dispatchers.IO) { writeDiagnostics(uri) }; status(t(R.string.diagnostics_exported)) }
    catch (failure: CancellationException) { throw failure }
    catch (failure: Exception) { status(t(R.string.diagnostics_export_failed)) }
}
