/*
 * Shows a crash report screen built from a Crash object that another component passes in the
 * launching Intent under the CRASH_MODEL extra. onCreate reads that object, closes the activity at
 * once if it is absent, and otherwise builds a scrolling Compose screen. The screen has a top bar,
 * two actions and one row per report field. Sharing hands the activity and the Crash to
 * CrashHandler.shareLog inside a coroutine. Restarting starts MainActivity in a new task and then
 * ends the current process.
 */
package com.pelrazo.app.crash

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.pelrazo.app.MainActivity
import com.pelrazo.app.R
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

/**
 * Activity whose only input is the Crash extra; it keeps no state of its own beyond what Compose
 * remembers.
 */
class CrashActivity : ComponentActivity() {
    companion object {
        /**
         * Key under which the sender must put the Crash parcelable; the value, not the constant's
         * name, is what getParcelableExtra matches.
         */
        const val ARG_CRASH_MODEL = "CRASH_MODEL"
    }

    /**
     * The opt-in covers the Material 3 components below that carry the experimental marker, so the
     * file compiles without warnings turning into errors.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 33 the typed overload checks the class itself; older releases only have the
        // untyped call, whose result type is inferred from the declared Crash? variable.
        val crash: Crash? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ARG_CRASH_MODEL, Crash::class.java)
        } else {
            // The untyped overload is deprecated from API 33 on, but this branch only runs below
            // that level.
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(ARG_CRASH_MODEL)
        }

        // With no usable Crash there is nothing to show, so the activity closes before setContent.
        // The return also lets the compiler treat crash as non-null inside every lambda below.
        if (crash == null) {
            finish()
            return
        }

        setContent {
            MaterialTheme {
                // Remembered so the scroll position survives recomposition; it is lost when the
                // activity is recreated.
                val scrollState = rememberScrollState()

                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = {
                                Text(
                                    text = stringResource(R.string.crash_title),
                                    style = MaterialTheme.typography.headlineSmall
                                )
                            },
                            navigationIcon = {
                                IconButton(onClick = { finish() }) {
                                    Icon(
                                        painter = painterResource(R.drawable.ic_back),
                                        contentDescription = "back"
                                    )
                                }
                            }
                        )
                    }
                ) { paddingValues ->
                    Box(modifier = Modifier.padding(paddingValues)) {
                        // The stack trace can be far taller than the screen, so the whole column
                        // scrolls. The padding comes after verticalScroll, so it is part of the
                        // scrolled content rather than a fixed frame.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(scrollState)
                                .padding(horizontal = 16.dp, vertical = 8.dp)
                        ) {
                            // FlowRow moves the second button to a new line when the translated
                            // labels are too wide to fit side by side.
                            FlowRow(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                TextButton(
                                    onClick = {
                                        lifecycleScope.launch {
                                            // Launched in lifecycleScope, so the call runs as a
                                            // coroutine tied to this activity and is cancelled if
                                            // the activity is destroyed first.
                                            CrashHandler.shareLog(this@CrashActivity, crash)
                                        }
                                    }
                                ) {
                                    Text(
                                        text = stringResource(R.string.crash_share),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }

                                // makeRestartActivityTask builds an Intent that clears the task
                                // and makes MainActivity its root. startActivity must come before
                                // exitProcess(0), because nothing runs after the process ends; the
                                // new activity then starts in a fresh process.
                                TextButton(
                                    onClick = {
                                        val intent = Intent.makeRestartActivityTask(
                                            Intent(this@CrashActivity, MainActivity::class.java)
                                                .component
                                        )
                                        startActivity(intent)
                                        exitProcess(0)
                                    }
                                ) {
                                    Text(
                                        text = stringResource(R.string.crash_restart),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }

                            // The title row has no label, so the Crash title serves as the heading
                            // for the fields below.
                            ListItem(
                                headlineContent = {
                                    Text(text = crash.title)
                                }
                            )

                            // Each of the rows from here down pairs a localized label with one
                            // string field of the Crash. The field is shown exactly as received,
                            // with no formatting or truncation.
                            ListItem(
                                headlineContent = {
                                    Text(
                                        text = stringResource(R.string.crash_message),
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                },
                                supportingContent = {
                                    Text(text = crash.message)
                                }
                            )

                            // Class named as the cause of the crash.
                            ListItem(
                                headlineContent = {
                                    Text(
                                        text = stringResource(R.string.crash_cause_class),
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                },
                                supportingContent = {
                                    Text(text = crash.causeClass)
                                }
                            )

                            // Source file taken from the crash cause.
                            ListItem(
                                headlineContent = {
                                    Text(
                                        text = stringResource(R.string.crash_cause_file),
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                },
                                supportingContent = {
                                    Text(text = crash.causeFile)
                                }
                            )

                            // causeLine is shown as text, so it is already a String in the Crash
                            // model.
                            ListItem(
                                headlineContent = {
                                    Text(
                                        text = stringResource(R.string.crash_cause_line),
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                },
                                supportingContent = {
                                    Text(text = crash.causeLine)
                                }
                            )

                            // Build version the report was taken from, shown exactly as recorded.
                            ListItem(
                                headlineContent = {
                                    Text(
                                        text = stringResource(R.string.crash_build_version),
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                },
                                supportingContent = {
                                    Text(text = crash.buildVersion)
                                }
                            )

                            // Device details carried in the Crash, shown exactly as recorded.
                            ListItem(
                                headlineContent = {
                                    Text(
                                        text = stringResource(R.string.crash_dev_info),
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                },
                                supportingContent = {
                                    Text(text = crash.deviceInfo)
                                }
                            )

                            // The stack trace goes last because it is usually the longest entry.
                            // It is one Text that wraps, and only the outer verticalScroll lets
                            // the user reach its end.
                            ListItem(
                                headlineContent = {
                                    Text(
                                        text = stringResource(R.string.crash_stacktrace),
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                },
                                supportingContent = {
                                    Text(text = crash.stackTrace)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
