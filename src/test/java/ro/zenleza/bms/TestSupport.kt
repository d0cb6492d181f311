package ro.zenleza.bms

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.StandIn
import java.time.Duration

/**
 * Does the host's part (keystore stand-in, WorkManager, the stand-in server with a fresh world,
 * the notification permission granted), then launches ComposeActivity.
 */
class AppRule : TestRule {
    val compose = createAndroidComposeRule<ComposeActivity>()
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val model: MobileState get() = ViewModelProvider(compose.activity)[MobileState::class.java]

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            Host.prepare(context)
            StandIn.reset()
            // Robolectric makes a new Application for each test; these static caches keep the first one.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            compose.apply(base, description).evaluate()
        }
    }

    /** Waits until a node shows the text (a part of it, unless exact). */
    fun text(text: String, exact: Boolean = false, timeoutMs: Long = 20_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring = !exact)[0]
    }

    fun gone(text: String, timeoutMs: Long = 20_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Clicks the first clickable node that shows the text, scrolling to it first. */
    fun click(text: String, exact: Boolean = false) {
        val matcher = hasText(text, substring = !exact) and hasClickAction()
        compose.waitUntil(20_000) { compose.onAllNodes(matcher, useUnmergedTree = false).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher)[0].also { runCatching { it.performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Types into the text field labelled with the text. */
    fun type(label: String, value: String) {
        val matcher = hasText(label, substring = true) and hasSetTextAction()
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher)[0].also { runCatching { it.performScrollTo() } }.performTextInput(value)
    }

    fun signIn(email: String, password: String) {
        type("Email", email)
        type("Parolă", password)
        click("Intră în cont")
        compose.waitUntil(20_000) { model.fleet != null }
    }

    /** Hands an intent to the running activity as the system does for SINGLE_TOP (onNewIntent). */
    fun deliver(intent: Intent) = compose.runOnUiThread {
        val start = compose.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
        // ActivityScenario knows its activity by the start intent: give it back once handled.
        compose.activity.intent = start
    }

    /** Runs the main looper's delayed tasks (polls, timers) due within ms. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }
}
