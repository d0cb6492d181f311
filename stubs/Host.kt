// Plain stand-in for the phone side of the host, for tests and the start example only: what a phone
// gives the app and Robolectric does not (the "AndroidKeyStore" provider, WorkManager's start-up),
// plus the stand-in server. Call Host.prepare(ApplicationProvider.getApplicationContext()) before
// launching the activity.
package stubs

import android.content.Context
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.Security

object Host {
    private var application: Any? = null

    @Synchronized fun prepare(context: Context) {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        // Once per application object: Robolectric makes a new one for each test.
        val app = context.applicationContext
        if (app !== application) {
            WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            application = app
        }
        StandIn.start()
    }
}
