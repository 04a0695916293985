/*
 * Activates a made-up key through LicenseClient under the app's test runner and checks that the
 * returned status is refused: code INVALID_LICENSE, not active.
 */
package com.dalletor.iptv

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class VendorTest {
    @Test
    fun activationReachesTheLicenceServerByItsNameAndComesBackRefused() {
        val context = RuntimeEnvironment.getApplication()
        // runBlocking waits for the suspending activate call so the assertions see its final
        // status.
        val status = runBlocking { LicenseClient(context, MainActivity.securePreferences(context)).activate("ABCD-EFGH-IJKL") }
        assertEquals("INVALID_LICENSE", status.code)
        assertEquals(false, status.active)
    }
}
