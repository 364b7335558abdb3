/*
 * Exercises CrashHandler and CrashActivity under Robolectric while a SecurityManager turns
 * System.exit into a SecurityException. crashIntent installs the handler, feeds it an exception
 * with a cause on the main looper thread and returns the CrashActivity intent the handler started.
 * The tests launch that screen and use the compose rule to check its fields, the share button and
 * the restart button. The exit block is installed before each test and removed after it, together
 * with the default handler.
 */
package com.pelrazo.app.crash

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelrazo.app.MainActivity
import java.security.Permission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    /**
     * Empty rule: ActivityScenario launches the activities, and the rule only finds nodes in them.
     */
    private val compose = createEmptyComposeRule()
    /** The restart ends the process from inside a click; the compose rule reports that after the test. */
    private var exitExpected = false
    /**
     * Swallows only a SecurityException whose message is exit 0, and only once a test has set
     * exitExpected; anything else propagates and fails the test. It is the outer rule so it sees
     * what the compose rule reports after the test.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                try { base.evaluate() } catch (exit: SecurityException) { if (!exitExpected || exit.message != "exit 0") throw exit }
            }
        }
    }.around(compose)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** The handler and the restart end the process; here that is refused so the test can look on. */
    private class NoExit : SecurityManager() {
        // Allows everything else, so the test runs normally.
        override fun checkPermission(perm: Permission) {}
        // The message carries the status, which the outer rule matches.
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
    }

    @Before fun blockExit() { System.setSecurityManager(NoExit()) }
    /**
     * Clearing the default handler keeps one test's installed handler from catching later crashes.
     */
    @After fun allowExit() { System.setSecurityManager(null); Thread.setDefaultUncaughtExceptionHandler(null) }

    private fun crashIntent(): Intent {
        CrashHandler.install(app)
        val error = IllegalStateException("boom", IllegalArgumentException("root cause"))
        // The handler ends by exiting, which surfaces here as SecurityException.
        val ended = runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, error) }
        assertTrue(ended.exceptionOrNull() is SecurityException)
        // The next activity the application started must be the report screen.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, started.component?.className)
        return started
    }

    @Test
    fun uncaughtExceptionOpensTheReportWithEachField() {
        val intent = crashIntent()
        @Suppress("DEPRECATION") val crash = intent.getParcelableExtra<Crash>(CrashActivity.ARG_CRASH_MODEL)!!
        assertEquals("java.lang.IllegalStateException", crash.title)
        assertEquals("boom", crash.message)
        // The exception was created in this file, so the cause file is this test file.
        assertEquals("CrashReportTest.kt", crash.causeFile)
        assertEquals("2.3.2.14 (5302014)", crash.buildVersion)
        ActivityScenario.launch<CrashActivity>(intent).use {
            // Each label is scrolled into view before its value is looked up; the line and class
            // values are taken from the parsed model.
            listOf("错误信息" to "boom", "出错的文件" to "CrashReportTest.kt", "版本" to "2.3.2.14 (5302014)",
                "出错的行" to crash.causeLine, "出错的类" to crash.causeClass).forEach { (label, value) ->
                compose.onNodeWithText(label).performScrollTo()
                compose.onNodeWithText(value).assertExists()
            }
            compose.onNodeWithText("堆栈").performScrollTo()
        }
    }

    @Test
    fun shareHandsTheReportToTheShareSheet() {
        ActivityScenario.launch<CrashActivity>(crashIntent()).use { scenario ->
            compose.onNodeWithText("分享日志").performClick()
            scenario.onActivity { activity ->
                val chooser = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                assertEquals(Intent.ACTION_SEND, send.action)
                assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("root cause"))
            }
        }
    }

    @Test
    fun restartStartsMainActivityInANewTask() {
        ActivityScenario.launch<CrashActivity>(crashIntent()).use { scenario ->
            exitExpected = true
            // runCatching swallows the exit thrown inside the click, so the started intent can
            // still be checked.
            runCatching { compose.onNodeWithText("重新启动").performClick() }
            scenario.onActivity { activity ->
                val restart = shadowOf(activity).nextStartedActivity
                assertEquals(MainActivity::class.java.name, restart.component?.className)
                // The restart clears the old task.
                assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            }
        }
    }

    @Test
    fun withoutAReportTheScreenCloses() {
        // Launched without a crash extra, the screen finishes itself at once.
        ActivityScenario.launch<CrashActivity>(Intent(app, CrashActivity::class.java)).use { scenario ->
            assertEquals(androidx.lifecycle.Lifecycle.State.DESTROYED, scenario.state)
        }
    }
}
