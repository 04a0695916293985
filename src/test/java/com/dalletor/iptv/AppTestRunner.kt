package com.dalletor.iptv

import androidkeystore.AndroidKeyStoreProvider
import org.robolectric.RobolectricTestRunner
import java.security.Security

/**
 * Robolectric's runner with the device keystore's stand-in installed first. Robolectric creates
 * the Application, which opens the encrypted preferences, before any rule or @Before runs, so the
 * provider goes in when the runner is made. Tests use it with @RunWith(AppTestRunner::class).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        Security.addProvider(AndroidKeyStoreProvider())
    }
}
