package com.dalletor.iptv

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.exportDiagnostics(uri: Uri) {
    try { withContext(Dispatchers.IO) { writeDiagnostics(uri) }; status(t(this, R.string.diagnostics_exported)) }
    catch (failure: CancellationException) { throw failure }
    catch (failure: Exception) { status(t(this, R.string.diagnostics_export_failed)) }
}
