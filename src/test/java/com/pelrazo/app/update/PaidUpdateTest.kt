/*
 * Drives PaidUpdateActivity and its policy objects under Robolectric, with the standIns rule
 * serving an update release. The fixture holds one seeded signer, a 1 MB random archive and the
 * SHA-256 of the signer. offer publishes a release carrying that digest and archive, and system
 * tells the package manager the installed package's signer and what the downloaded partial file
 * reports about itself. Tests follow the screen from offer through download, verification and the
 * install permission to the installer intent. The last tests cover background checks and the pure
 * URL, filename and reminder rules.
 */
package com.pelrazo.app.update

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import com.pelrazo.app.StandIns
import com.pelrazo.app.first
import com.pelrazo.app.root
import com.pelrazo.app.texts
import com.pelrazo.app.waitUntil
import com.pelrazo.stubs.UpdatesStandIn
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PaidUpdateTest {
    @get:Rule val standIns = StandIns()
    /**
     * Seeded bytes give the same signer every run; digest is its SHA-256 in lowercase hex, the
     * form offer passes with the release.
     */
    private val signer = Signature(Random(1).nextBytes(256))
    private val digest = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * 1_048_576 bytes, which the download button shows as 1 MB.
     */
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(Random(2).nextBytes(1_048_576)) }

    /**
     * The default code 5302015 is one above the installed 5302014 set in system().
     */
    private fun offer(code: Long = 5302015) {
        standIns.updates.release = UpdatesStandIn.Release(code, "2.3.2.15", listOf("新增视觉", "修复问题"), digest, apk)
    }

    /**
     * Package info carrying the signer and the channel and edition metadata that verification
     * compares.
     */
    private fun info(name: String, code: Long) = PackageInfo().apply {
        packageName = "com.bytequay.pelrazo"; versionName = name; longVersionCode = code
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        applicationInfo = android.content.pm.ApplicationInfo().apply {
            packageName = "com.bytequay.pelrazo"
            metaData = Bundle().apply {
                putString("com.bytequay.pelrazo.DISTRIBUTION_CHANNEL", "bytequay-pay")
                putString("com.bytequay.pelrazo.EDITION", "paid")
            }
        }
    }

    /** The system's part: the installed package's signer and what the downloaded archive says of itself. */
    private fun system(activity: Activity) {
        val packages = shadowOf(activity.packageManager)
        // The installed package gets the same signer as the archive, so the signature check can
        // pass.
        packages.getInternalMutablePackageInfo("com.bytequay.pelrazo").signingInfo = info("2.3.2.14", 5302014).signingInfo
        // Archive info is registered for update.part under cacheDir/paid-updates, the path the
        // download has before it gets its final .apk name.
        packages.setPackageArchiveInfo(File(activity.cacheDir, "paid-updates/update.part").path, info("2.3.2.15", 5302015))
    }

    private fun screen(): Activity = Robolectric.buildActivity(PaidUpdateActivity::class.java).setup().get()

    /** The update screen once it shows the newer release the stand-in offers. */
    private fun offeredScreen(): Activity {
        offer()
        val activity = screen()
        system(activity)
        waitUntil { activity.root().texts().contains("发现新版本 2.3.2.15") }
        return activity
    }

    @Test
    fun upToDate() {
        val activity = screen()
        // With nothing offered, the screen reports the installed version as current.
        waitUntil { activity.root().texts().contains("当前已是最新版本 · 2.3.2.14") }
    }

    @Test
    fun newerVersionIsDownloadedCheckedVerifiedAndHandedToTheInstaller() {
        val activity = offeredScreen()
        assertTrue(activity.root().texts().contains("新增视觉\n修复问题"))
        activity.root().first<Button>("下载更新 · 1 MB").performClick()
        waitUntil { activity.root().texts().contains("安装包已通过完整性和签名校验") }
        // The verified file is named by edition, version and code.
        val file = File(activity.cacheDir, "paid-updates/Pelrazo-Paid-2.3.2.15-5302015.apk")
        assertTrue(file.readBytes().contentEquals(apk.readBytes()))

        // Without install permission, the button opens the unknown-sources settings.
        activity.root().first<Button>("允许安装更新").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // A fresh screen after the permission is granted downloads again, so system() is applied
        // to it before the click.
        val installing = Robolectric.buildActivity(PaidUpdateActivity::class.java).setup().get()
        waitUntil { installing.root().texts().any { it.startsWith("下载更新") } }
        system(installing)
        installing.root().first<Button>("下载更新").performClick()
        waitUntil { installing.root().texts().contains("安装更新") }
        installing.root().first<Button>("安装更新").performClick()
        // Install goes through ACTION_VIEW with a content URI from the app's file provider and the
        // package-archive type.
        val install = shadowOf(installing).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data?.scheme)
        assertEquals("com.bytequay.pelrazo.fileprovider", install.data?.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun fileWhoseHashDiffersIsRefusedWithRetry() {
        val activity = offeredScreen()
        // Rewriting the archive after the offer makes its hash differ from the published digest.
        apk.writeBytes(Random(3).nextBytes(1_048_576))
        activity.root().first<Button>("下载更新").performClick()
        waitUntil { activity.root().texts().contains("下载或安装包校验失败，请重试。") }
        activity.root().first<Button>("重试")
        // No .apk is left behind after a failed check.
        assertFalse(File(activity.cacheDir, "paid-updates").listFiles()!!.any { it.name.endsWith(".apk") })
    }

    @Test
    fun archiveOfAnotherChannelFailsVerification() {
        val activity = offeredScreen()
        // Only the edition metadata differs from a valid archive.
        shadowOf(activity.packageManager).setPackageArchiveInfo(File(activity.cacheDir, "paid-updates/update.part").path,
            info("2.3.2.15", 5302015).apply { applicationInfo!!.metaData.putString("com.bytequay.pelrazo.EDITION", "ad") })
        activity.root().first<Button>("下载更新").performClick()
        waitUntil { activity.root().texts().contains("下载或安装包校验失败，请重试。") }
    }

    @Test
    fun backgroundCheckStoresOffersOnceAndIsThrottled() {
        offer()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var changed = 0
        // The allowing lambda returns true; the callback counts state changes.
        PaidUpdateActivity.check(host, false, { true }) { changed++ }
        waitUntil { changed == 1 }
        // The stored state is JSON holding only available and version.
        assertEquals(JSONObject().put("available", true).put("version", "2.3.2.15").toString(), PaidUpdateActivity.state(host))
        val prompt = ShadowDialog.getLatestDialog()
        assertTrue(prompt.isShowing)
        // The prompt's button opens the update screen.
        prompt.window!!.decorView.first<Button>("查看更新").performClick()
        assertEquals(PaidUpdateActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
        // Within six hours no request is made; the stored release is not offered a second time.
        standIns.updates.release = null
        // changed still rises, with no request made and no new dialog shown.
        PaidUpdateActivity.check(host, false, { true }) { changed++ }
        assertEquals(2, changed)
        assertFalse(ShadowDialog.getLatestDialog() !== prompt)
        assertTrue(JSONObject(PaidUpdateActivity.state(host)).getBoolean("available"))
        // Not allowed: nothing happens at all.
        PaidUpdateActivity.check(host, true, { false })
        assertEquals(null, shadowOf(host).nextStartedActivity)
    }

    @Test
    fun artifactAndReminderRules() {
        val sha = "a".repeat(64)
        // The origin URL is the base plus a fixed path with the channel, and a filename that also
        // carries the channel.
        val origin = UpdateArtifactPolicy.originUrl("https://updates.example/", "bytequay-pay", "paid", "2.3.2.15", 5302015)
        assertEquals("https://updates.example/v1/releases/artifacts/bytequay-pay/Pelrazo-Paid-bytequay-pay-2.3.2.15-5302015.apk", origin)
        val cdn = "https://dl.artifacts.example/pelrazo/downloads/$sha/Pelrazo-Paid-bytequay-pay-2.3.2.15-5302015.apk"
        // The CDN candidate comes before origin; an empty CDN value leaves only origin.
        assertEquals(listOf(cdn, origin), UpdateArtifactPolicy.candidates("https://updates.example", "bytequay-pay", "paid", "2.3.2.15", 5302015, sha, origin, cdn))
        assertEquals(listOf(origin), UpdateArtifactPolicy.candidates("https://updates.example", "bytequay-pay", "paid", "2.3.2.15", 5302015, sha, origin, ""))
        // Each of these must throw IllegalArgumentException: an origin on another host, a CDN path
        // with a different hash, an http base, an edition other than paid, and a three-part
        // version name.
        listOf<() -> Unit>(
            { UpdateArtifactPolicy.candidates("https://updates.example", "bytequay-pay", "paid", "2.3.2.15", 5302015, sha, "https://evil.example/x.apk", null) },
            { UpdateArtifactPolicy.candidates("https://updates.example", "bytequay-pay", "paid", "2.3.2.15", 5302015, sha, origin, cdn.replace(sha, "b".repeat(64))) },
            { UpdateArtifactPolicy.candidates("http://updates.example", "bytequay-pay", "paid", "2.3.2.15", 5302015, sha, origin, null) },
            { UpdateArtifactPolicy.filename("bytequay-pay", "free", "2.3.2.15", 5302015) },
            { UpdateArtifactPolicy.filename("bytequay-pay", "paid", "2.3.15", 5302015) },
        ).forEach { assertTrue(runCatching(it).exceptionOrNull() is IllegalArgumentException) }
        // The local filename leaves the channel out.
        assertEquals("Pelrazo-Paid-2.3.2.15-5302015.apk", UpdateArtifactPolicy.filename("3dm-pay", "paid", "2.3.2.15", 5302015))

        // With 10 and 11 as the first two values, a third value of 10 prompts and 11 does not;
        // equal first two values do not prompt, even with 0.
        assertTrue(UpdateReminderPolicy.shouldPrompt(10, 11, 10))
        assertFalse(UpdateReminderPolicy.shouldPrompt(10, 11, 11))
        assertFalse(UpdateReminderPolicy.shouldPrompt(11, 11, 0))
        // A last-check time of 0, or one after now, is due. With the flag set the gap is six
        // hours: 6*hour-1 after the last check is not due and 6*hour is. Without the flag the gap
        // is 300_000 ms.
        val hour = 3_600_000L
        assertTrue(UpdateReminderPolicy.due(1_000, 0, true))
        assertTrue(UpdateReminderPolicy.due(1_000, 2_000, true))
        assertFalse(UpdateReminderPolicy.due(6 * hour - 1 + 1_000, 1_000, true))
        assertTrue(UpdateReminderPolicy.due(6 * hour + 1_000, 1_000, true))
        assertFalse(UpdateReminderPolicy.due(299_999 + 1_000, 1_000, false))
        assertTrue(UpdateReminderPolicy.due(300_000 + 1_000, 1_000, false))
    }
}
