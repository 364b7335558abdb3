/*
 * Checks a release endpoint for a newer build of this channel, downloads it, verifies it and hands
 * it to the system installer. The activity runs latest() on its own single-thread worker and
 * stores the result through remember(). It then shows either an up-to-date message or a download
 * button. download() tries each candidate URL in turn, streaming into a temp file while counting
 * bytes and hashing. verifyApk() then checks package identity, version, signer and manifest
 * metadata before the file is renamed and showInstall() is offered. The companion's check() lets
 * other screens throttle background checks through stored preferences and show a one-time prompt,
 * while cancelled and transfer are shared between the UI thread and worker so onDestroy can stop a
 * transfer mid-stream.
 */
package com.pelrazo.app.update

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.pelrazo.app.billing.BillingUi
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class PaidUpdateActivity : android.app.Activity() {
    /**
     * sha and certificate are lowercase 64-character hex compared against hex() output, and bytes
     * is the exact expected file size. check() builds a Release with only code, name and notes
     * filled, which is enough for prompting.
     */
    data class Release(
        val code: Long, val name: String, val url: String, val sha: String,
        val bytes: Long, val certificate: String, val notes: String,
        val cdnUrl: String? = null
    )

    /**
     * Single-threaded, so the check and a later download run one after another, never together;
     * shutdownNow in onDestroy interrupts it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Written only in onDestroy on the UI thread and read by the worker loop and every posted
     * callback, so nothing touches views after destruction.
     */
    @Volatile private var cancelled = false
    /**
     * Kept so onDestroy can disconnect a blocked read that the cancelled flag alone could not
     * interrupt.
     */
    @Volatile private var transfer: HttpURLConnection? = null
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    private var release: Release? = null
    /**
     * Non-null means a verified APK exists, and onResume redraws the install screen, for example
     * after returning from the settings page.
     */
    private var ready: File? = null

    override fun onCreate(state: android.os.Bundle?) {
        super.onCreate(state)
        body = BillingUi.screen(this, "检查更新") { finish() }.body
        status = BillingUi.text(this, "正在检查更新…").also { body.addView(it) }
        // The posted result is dropped if the activity was destroyed while the check ran.
        worker.execute {
            val result = runCatching { latest() }
            runOnUiThread {
                if (cancelled) return@runOnUiThread
                result.onSuccess {
                    // A null result, meaning no update, is also stored, resetting the stored
                    // latest code to 0.
                    remember(this, it)
                    release = it
                    showRelease()
                }.onFailure { failure("暂时无法检查更新，请稍后重试。") }
            }
        }
    }

    private fun showRelease() {
        body.removeAllViews(); body.addView(status)
        val current = release
        // A null release or a code not above the built-in code counts as up to date; an advertised
        // code equal to it shows the up-to-date text.
        if (current == null || 5302014L >= current.code) {
            status.text = "当前已是最新版本 · 2.3.2.14"; return
        }
        // Storing the code here stops offer() from prompting again for a version already shown on
        // this screen.
        prefs(this).edit().putLong("prompted-code", current.code).apply()
        status.text = "发现新版本 ${current.name}"
        body.addView(BillingUi.text(this, current.notes, 14f, BillingUi.MUTED), BillingUi.params(this, topMargin = 12))
        // Whole MiB by integer division: 52,428,800 bytes shows 50, and 1,000,000 bytes, the
        // smallest size latest() accepts, shows 0.
        body.addView(BillingUi.button(this, "下载更新 · ${current.bytes / 1024 / 1024} MB") { download(current) },
            BillingUi.params(this, topMargin = 20))
        body.addView(BillingUi.text(this, "覆盖安装会保留账号、队列与配置。", 12f, BillingUi.MUTED),
            BillingUi.params(this, topMargin = 12))
    }

    private fun failure(message: String) { body.removeAllViews(); status.text = message; body.addView(status)
        // Retry recreates the activity, which reruns onCreate and the whole check.
        body.addView(BillingUi.textButton(this, "重试") { recreate() }) }

    private fun download(current: Release) {
        body.removeAllViews(); body.addView(status); status.text = "准备下载…"
        // Cancelling only finishes; onDestroy then sets cancelled and disconnects, which makes the
        // worker throw into its cleanup path.
        body.addView(BillingUi.textButton(this, "取消下载") { finish() })
        worker.execute {
            // The folder is emptied first, so partial or older APKs never pile up and only one
            // update file lives there.
            val folder = File(cacheDir, "paid-updates").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
            val temp = File(folder, "update.part")
            runCatching {
                // The returned URLs are tried in order until one yields a file with the right size
                // and hash.
                val urls = UpdateArtifactPolicy.candidates(origin().toString(), "bytequay-pay", "paid", current.name, current.code, current.sha, current.url, current.cdnUrl)
                for ((index, url) in urls.withIndex()) {
                    if (cancelled) error("cancelled")
                    try {
                        // Only the exact cdnUrl value may use connect's CDN host exception; every
                        // other candidate must match the origin host and port.
                        val connection = connect(url, url == current.cdnUrl)
                        transfer = connection
                        try {
                            // A Content-Length of -1, meaning unknown, passes here and is enforced
                            // by counting below; any known length other than the expected size
                            // rejects this source before reading.
                            if (connection.responseCode != 200 ||
                                connection.contentLengthLong >= 0 && connection.contentLengthLong != current.bytes) {
                                throw IllegalStateException("download size")
                            }
                            var total = 0L
                            val digest = MessageDigest.getInstance("SHA-256")
                            connection.inputStream.use { input -> temp.outputStream().use { output ->
                                val buffer = ByteArray(65536)
                                var lastPercent = -1
                                while (true) {
                                    if (cancelled || Thread.currentThread().isInterrupted) error("cancelled")
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // Stops as soon as the stream exceeds the advertised size, so
                                    // an oversized response never fills the cache.
                                    total += read; if (total > current.bytes) error("download size")
                                    output.write(buffer, 0, read); digest.update(buffer, 0, read)
                                    // Integer percent: 26,214,400 of 52,428,800 bytes gives 50. A
                                    // UI post happens only when it changes, so about 101 posts at
                                    // most.
                                    val percent = (total * 100 / current.bytes).toInt()
                                    if (percent != lastPercent) { lastPercent = percent
                                        runOnUiThread { if (!cancelled) status.text = "正在下载 $percent%" } }
                                }
                            } }
                            // Both length and SHA-256 must match, with the digest in the same
                            // lowercase hex form latest() enforced on sha.
                            if (total != current.bytes || digest.digest().hex() != current.sha) error("checksum")
                        } finally { connection.disconnect(); transfer = null }
                    } catch (error: Exception) {
                        // A failed source falls back to the next candidate unless it was the last one.
                        temp.delete(); if (cancelled || index == urls.lastIndex) throw error
                        runOnUiThread { if (!cancelled) status.text = "正在切换备用下载…" }
                        continue
                    }
                    // This runs outside the inner try, so a signature or identity failure ends the
                    // whole download instead of trying the next candidate.
                    verifyApk(temp, current)
                    val target = File(folder, "Pelrazo-Paid-${current.name}-${current.code}.apk")
                    // renameTo reports failure by returning false; check turns that into an
                    // exception handled like any other failure.
                    check(temp.renameTo(target))
                    // If cancellation happened between verification and this callback, the
                    // finished APK is deleted instead of kept.
                    runOnUiThread { if (!cancelled) { ready = target; showInstall() } else target.delete() }
                    return@execute
                }
                // Reached only when the candidate list is empty, since every pass either returns,
                // continues or throws on the last index.
                throw IllegalStateException("Check failed.")
            }
            // Every failure, including cancellation, lands here: the partial file is removed and
            // the retry screen shown unless destroyed.
            temp.delete()
            runOnUiThread { if (!cancelled) failure("下载或安装包校验失败，请重试。") }
        }
    }

    private fun verifyApk(file: File, current: Release) {
        // Reads the downloaded archive's signers and manifest metadata without installing it.
        val archive = packageManager.getPackageArchiveInfo(file.path,
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_META_DATA) ?: error("APK")
        val installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // Fingerprints are SHA-256 of each certificate's bytes in lowercase hex. They are sorted
        // so list equality ignores order, and the result is null when signing info is absent.
        fun signers(info: android.content.pm.PackageInfo) = info.signingInfo?.apkContentsSigners
            ?.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }?.sorted()
        val newCertificates = signers(archive) ?: error("signer")
        // A null list here makes the equality below false.
        val installedCertificates = signers(installed)
        fun metadata(name: String) = archive.applicationInfo?.metaData?.getString(name)
        // The archive must be this app, the advertised version, signed only by the installed signer,
        // built for this channel and edition, and not debuggable.
        val valid = archive.packageName == packageName && archive.longVersionCode == current.code &&
            archive.versionName == current.name && newCertificates.size == 1 &&
            newCertificates == installedCertificates &&
            newCertificates.single() == current.certificate &&
            metadata("com.bytequay.pelrazo.DISTRIBUTION_CHANNEL") == "bytequay-pay" &&
            metadata("com.bytequay.pelrazo.EDITION") == "paid" &&
            ((archive.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) == 0
        // The caller handles this exception like any other download failure.
        if (!valid) error("Check failed.")
    }

    private fun showInstall() { body.removeAllViews(); body.addView(status)
        status.text = "安装包已通过完整性和签名校验"
        // Without install permission the button opens the per-app unknown-sources settings;
        // onResume redraws on return so the label reflects the new permission.
        body.addView(BillingUi.button(this, if (packageManager.canRequestPackageInstalls()) "安装更新" else "允许安装更新") {
            if (!packageManager.canRequestPackageInstalls()) startActivity(Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            else ready?.let { file ->
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } }, BillingUi.params(this, topMargin = 20))
        body.addView(BillingUi.text(this, "由 Android 系统确认覆盖安装。", 12f, BillingUi.MUTED),
            BillingUi.params(this, topMargin = 12))
    }

    override fun onResume() { super.onResume(); if (ready != null) showInstall() }
    /**
     * cancelled is set before disconnecting so the resulting read exception is treated as
     * cancellation; shutdownNow then interrupts the worker thread.
     */
    override fun onDestroy() { cancelled = true; transfer?.disconnect(); worker.shutdownNow(); super.onDestroy() }

    companion object {
        /**
         * Shared by all callers of check() and independent of any activity's lifetime.
         */
        private val checker = Executors.newSingleThreadExecutor()
        /**
         * compareAndSet lets only one background request run at a time; others return immediately.
         */
        private val checking = AtomicBoolean(false)
        /**
         * Touched only on the UI thread; prevents a second prompt dialog while one is visible.
         */
        private var showingPrompt = false
        private fun prefs(context: android.content.Context) =
            context.getSharedPreferences("paid-updates-bytequay-pay", android.content.Context.MODE_PRIVATE)

        /**
         * Uses only stored values, no network: whether the stored latest code counts as available
         * per UpdateReminderPolicy, plus the stored name.
         */
        fun state(context: android.content.Context) = JSONObject().apply {
            val p = prefs(context)
            val latest = p.getLong("latest-code", 0L)
            put("available", UpdateReminderPolicy.available(5302014L, latest))
            put("version", p.getString("latest-name", ""))
        }.toString()

        private fun offer(activity: android.app.Activity, result: Release) {
            val p = prefs(activity)
            // Skips when a dialog is up, the host is finishing or destroyed, or the policy rejects
            // this code against the last prompted one.
            if (showingPrompt || activity.isFinishing || activity.isDestroyed ||
                !UpdateReminderPolicy.shouldPrompt(5302014L, result.code, p.getLong("prompted-code", 0L))) return
            showingPrompt = true
            showPrompt(activity, result) {
                activity.startActivity(Intent(activity, PaidUpdateActivity::class.java))
            }
            // Remember the offered version so the same update is not prompted again.
            p.edit().putLong("prompted-code", result.code).apply()
        }

        /**
         * Writes the attempt time and a success flag together with the release fields; a null
         * release stores code 0 and empty strings.
         */
        internal fun remember(context: android.content.Context, value: Release?) {
            prefs(context).edit().putLong("latest-code", value?.code ?: 0L)
                .putString("latest-name", value?.name.orEmpty())
                .putString("latest-notes", value?.notes.orEmpty())
                .putLong("last-attempt", System.currentTimeMillis())
                .putBoolean("last-succeeded", true).apply()
        }

        internal fun showPrompt(
            activity: android.app.Activity,
            result: Release,
            onOpen: () -> Unit
        ) {
            val dialog = android.app.Dialog(activity)
            val panel = BillingUi.card(activity, 22)
            panel.addView(BillingUi.text(activity, "发现新版本", 21f, BillingUi.TEXT, true))
            panel.addView(BillingUi.text(activity, "Pelrazo ${result.name}", 14f, BillingUi.ACCENT),
                BillingUi.params(activity, topMargin = 8))
            // Notes appear only when non-blank, cut to 600 characters.
            if (result.notes.isNotBlank()) {
                val notes = BillingUi.text(activity, result.notes.take(600), 15f)
                val scroll = android.widget.ScrollView(activity).apply {
                    addView(notes); isFillViewport = false
                }
                // The cap is the smaller of BillingUi.dp(activity, 220) and a quarter of screen
                // height; on a 1,600-pixel-tall screen the quarter is 400 pixels, so the cap is at
                // most 400.
                val maxHeight = Math.min(
                    BillingUi.dp(activity, 220),
                    activity.resources.displayMetrics.heightPixels / 4
                )
                // Measures the notes at the width they will get, with an unspecified height spec
                // of 0, so short notes keep their own height and long ones scroll within the cap.
                notes.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        Math.min(
                            activity.resources.displayMetrics.widthPixels - BillingUi.dp(activity, 80),
                            BillingUi.dp(activity, 360)
                        ),
                        View.MeasureSpec.AT_MOST
                    ),
                    0
                )
                panel.addView(
                    scroll,
                    BillingUi.params(activity, height = 1, topMargin = 18).apply {
                        // Replaces the placeholder height of 1 with the measured height.
                        height = Math.min(notes.measuredHeight, maxHeight)
                    }
                )
            }
            panel.addView(BillingUi.button(activity, "查看更新") {
                dialog.dismiss(); onOpen()
            }, BillingUi.params(activity, height = 50, topMargin = 22))
            panel.addView(BillingUi.textButton(activity, "暂不更新") {
                dialog.dismiss()
            }, BillingUi.params(activity, height = 44, topMargin = 6))
            dialog.setContentView(panel)
            dialog.setCanceledOnTouchOutside(true)
            // Runs on every dismissal path, including buttons, outside touch and back, so offer()
            // can show a later prompt.
            dialog.setOnDismissListener { showingPrompt = false }
            // A host destroyed with the dialog up (for example by rotation) never dismisses it,
            // but closing its windows still detaches the panel.
            panel.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit
                override fun onViewDetachedFromWindow(view: View) { showingPrompt = false }
            })
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
            // Width is the screen width less BillingUi.dp(activity, 40), capped by
            // BillingUi.dp(activity, 420); height wraps the panel, dimming the screen behind by
            // half.
            dialog.window?.apply {
                setLayout(
                    Math.min(
                        activity.resources.displayMetrics.widthPixels - BillingUi.dp(activity, 40),
                        BillingUi.dp(activity, 420)
                    ),
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT
                )
                setGravity(Gravity.CENTER)
                attributes = attributes.apply { dimAmount = 0.50f }
                addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }

        /**
         * Manual checks just open this activity. Otherwise, when UpdateReminderPolicy.due says no
         * check is due, the stored release is offered again without network. Else one background
         * request runs, its result is stored, and changed plus offer run on the UI thread only if
         * the host is alive and allowed() still holds.
         */
        fun check(activity: android.app.Activity, manual: Boolean, allowed: () -> Boolean,
                  changed: () -> Unit = {}) {
            if (!allowed()) return
            if (manual) { activity.startActivity(Intent(activity, PaidUpdateActivity::class.java)); return }
            val p = prefs(activity)
            val now = System.currentTimeMillis()
            if (!UpdateReminderPolicy.due(now, p.getLong("last-attempt", 0), p.getBoolean("last-succeeded", false))) {
                changed(); offer(activity, Release(
                    p.getLong("latest-code", 0L), p.getString("latest-name", "").orEmpty(),
                    "", "", 0L, "", p.getString("latest-notes", "").orEmpty()
                )); return
            }
            if (!checking.compareAndSet(false, true)) return
            // Recorded as failed before starting, so a request that fails or never finishes leaves
            // an unsuccessful attempt stored until remember() overwrites it.
            p.edit().putLong("last-attempt", now).putBoolean("last-succeeded", false).apply()
            val context = activity.applicationContext
            checker.execute {
                val result = runCatching { latest() }
                if (result.isSuccess) remember(context, result.getOrNull())
                // Cleared before posting to the UI, so a new check can start even if the host
                // activity is gone.
                checking.set(false)
                val value = result.getOrNull()
                activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed && allowed()) { changed(); value?.let { offer(activity, it) } } }
            }
        }

        private fun origin(): URL {
            return URL("https://updates.example")
        }

        private fun connect(value: String, verifiedCdn: Boolean = false): HttpURLConnection {
            val url = URL(value); val platform = origin()
            // Requires https and no user info. The host must be the origin's host and port, or,
            // when the caller passes the CDN flag, one fixed host on the default port.
            require(url.protocol == "https" && url.userInfo == null &&
                ((url.host == platform.host &&
                    url.port == platform.port) || verifiedCdn &&
                    url.host == "dl.artifacts.example" && url.port == -1))
            return (url.openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so a 3xx comes back as a non-200 code and fails
                // instead of reaching an unchecked host.
                connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false
            }
        }

        private fun latest(): Release? {
            val connection = connect(
                "${origin().toString().trimEnd('/')}/v1/releases/latest/" +
                    "bytequay-pay"
            )
            try {
                check(connection.responseCode == 200)
                val text = connection.inputStream.use { input ->
                    val output = java.io.ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    // Reads at most one buffer past 65,536 bytes, bounding memory; the length
                    // check below rejects such bodies.
                    while (output.size() <= 65536) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray().toString(Charsets.UTF_8)
                }
                check(text.length <= 65536)
                val envelope = JSONObject(text)
                // A null update means no newer release, and callers treat a null result as up to
                // date.
                if (envelope.isNull("update")) return null
                val item = envelope.getJSONObject("update")
                require(item.getString("channel") == "bytequay-pay" &&
                    item.getString("packageName") == "com.bytequay.pelrazo")
                val code = item.getLong("versionCode")
                val name = item.getString("versionName")
                val url = item.getString("downloadUrl")
                val sha = item.getString("sha256")
                val certificate = item.getString("certificateSha256")
                val bytes = item.getLong("bytes")
                // The code must fit in Int range and the name must be four dot-separated numbers
                // such as 1.2.3.4. Both hashes must be 64 lowercase hex characters, and size must
                // fall between 1,000,000 bytes and 262,144,000 bytes.
                require(code in 1..Int.MAX_VALUE && name.matches(Regex("""\d+\.\d+\.\d+\.\d+""")) &&
                    sha.matches(Regex("[a-f0-9]{64}")) && certificate.matches(Regex("[a-f0-9]{64}")) &&
                    bytes in 1_000_000..250L * 1024L * 1024L)
                val alternate = item.optString("cdnUrl").takeIf { it.isNotBlank() }
                // Called only to validate the advertised download URLs; the list is built again when downloading.
                UpdateArtifactPolicy.candidates(origin().toString(), "bytequay-pay",
                    "paid", name, code, sha, url, alternate)
                val notesArray = item.getJSONArray("notes")
                // Keeps at most 20 note lines, each cut to 400 characters, joined by newlines.
                val notes = (0 until minOf(notesArray.length(), 20)).joinToString("\n") {
                    notesArray.getString(it).take(400)
                }
                return Release(code, name, url, sha, bytes, certificate, notes, alternate)
            } finally { connection.disconnect() }
        }

        /**
         * Two lowercase hex digits per byte; a negative byte such as -1 formats as ff, not a
         * signed value.
         */
        private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    }
}
