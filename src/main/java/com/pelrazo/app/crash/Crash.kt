/*
 * One crash report as CrashActivity shows it: every field is already text.
 */
package com.pelrazo.app.crash

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Crash(
    val title: String,
    val message: String,
    val causeClass: String,
    val causeFile: String,
    val causeLine: String,
    val buildVersion: String,
    val deviceInfo: String,
    val stackTrace: String,
) : Parcelable
