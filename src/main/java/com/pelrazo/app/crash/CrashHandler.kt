/*
 * The process's uncaught-exception handler: it turns the throwable into a Crash, opens
 * CrashActivity with it in a new task and ends the process, whose main thread can no longer run.
 * shareLog hands a report to the system's share sheet.
 */
package com.pelrazo.app.crash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import kotlin.system.exitProcess

object CrashHandler : Thread.UncaughtExceptionHandler {
    private lateinit var context: Context

    fun install(context: Context) {
        this.context = context.applicationContext
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, error: Throwable) {
        runCatching {
            context.startActivity(Intent(context, CrashActivity::class.java)
                .putExtra(CrashActivity.ARG_CRASH_MODEL, crash(context, error))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        Process.killProcess(Process.myPid())
        exitProcess(10)
    }

    private fun crash(context: Context, error: Throwable): Crash {
        val root = generateSequence(error) { it.cause }.last()
        val origin = root.stackTrace.firstOrNull()
        @Suppress("DEPRECATION")
        val build = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).let { "${it.versionName} (${it.versionCode})" }
        }.getOrDefault("")
        return Crash(
            error.javaClass.name,
            error.message.orEmpty(),
            origin?.className ?: root.javaClass.name,
            origin?.fileName.orEmpty(),
            origin?.lineNumber?.toString().orEmpty(),
            build,
            "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            error.stackTraceToString(),
        )
    }

    fun shareLog(activity: Activity, crash: Crash) {
        val report = listOf(
            crash.title, crash.message, "${crash.causeClass} (${crash.causeFile}:${crash.causeLine})",
            crash.buildVersion, crash.deviceInfo, crash.stackTrace,
        ).joinToString("\n")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, crash.title).putExtra(Intent.EXTRA_TEXT, report)
        activity.startActivity(Intent.createChooser(send, null))
    }
}
