/*
 * Launches the app through AppRule and waits until the sign-in text appears.
 */
package ro.zenleza.bms

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun launcherShowsSignIn() {
        app.text("Intră în cont")
    }
}
