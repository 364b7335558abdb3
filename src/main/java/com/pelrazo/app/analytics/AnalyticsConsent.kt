/*
 * Keeps the user's analytics consent choice in private shared preferences and shows a scrollable
 * dialog that explains the statistics and lets the user switch them off or on. decision() reads
 * the stored choice, and isEnabled() treats anything but DECLINED as enabled, so analytics are on
 * by default. A process-wide flag is set when preferences cannot be read or written, and it forces
 * analytics off until a later save succeeds. showDialog builds the view, saves a button choice
 * with commit, and makes sure onDecision fires at most once, whether the user picks, cancels or
 * dismisses, or the window is gone.
 */
package com.pelrazo.app.analytics

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

object AnalyticsConsent {
  /**
   * UNSET stands for any missing, unrecognised or outdated record, not only a fresh install.
   */
  enum class Decision { UNSET, DECLINED, ACCEPTED }

  /**
   * Written with every choice; raising it makes every earlier stored choice read back as UNSET.
   */
  private const val NOTICE_VERSION = 1
  private const val UMENG_PRIVACY_URL = "https://www.umeng.com/page/policy"

  private const val PREFERENCES_NAME = "umeng_analytics_privacy"
  private const val VERSION_KEY = "notice_version"
  private const val DECISION_KEY = "decision"
  /**
   * Epoch milliseconds of the save; it is written here but never read.
   */
  private const val DECIDED_AT_KEY = "decided_at_ms"

  /**
   * Set to true on any preference read or commit failure, and cleared only by a successful save in
   * saveChoice.
   */
  @Volatile private var suppressAnalyticsForProcess = false

  /**
   * A version mismatch wins over the stored string: version 0 with "DECLINED" gives UNSET. Any
   * exception while reading marks the process as suppressed and also yields UNSET.
   */
  fun decision(context: Context): Decision = runCatching {
    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).run {
      if (getInt(VERSION_KEY, 0) != NOTICE_VERSION) Decision.UNSET
      else when (getString(DECISION_KEY, null)) {
        "DECLINED" -> Decision.DECLINED
        "ACCEPTED" -> Decision.ACCEPTED
        else -> Decision.UNSET
      }
    }
  }.getOrElse { suppressAnalyticsForProcess = true; Decision.UNSET }

  fun isEnabled(context: Context): Boolean {
    // The flag is checked again after decision() because that call can set it when the read fails.
    if (suppressAnalyticsForProcess) return false
    val current = decision(context)
    return !suppressAnalyticsForProcess && current != Decision.DECLINED
  }

  /**
   * Same result as isEnabled, so UNSET counts as consent here.
   */
  fun hasConsent(context: Context): Boolean = isEnabled(context)

  /**
   * The only difference from showSettings is the dialog title.
   */
  fun show(activity: Activity, onDecision: (Decision) -> Unit): AlertDialog? = showDialog(activity, false, onDecision)

  fun showSettings(activity: Activity, onDecision: (Decision) -> Unit): AlertDialog? = showDialog(activity, true, onDecision)

  private fun showDialog(
    activity: Activity,
    settings: Boolean,
    onDecision: (Decision) -> Unit
  ): AlertDialog? {
    // Returns null here without ever invoking onDecision.
    if (activity.isFinishing || activity.isDestroyed) return null
    val currentDecision = decision(activity)
    val enabled = isEnabled(activity)
    val themedContext = ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
    val content = LinearLayout(themedContext).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 16))
    }

    val body = LinearLayout(themedContext).apply { orientation = LinearLayout.VERTICAL }
    val scroll = ScrollView(themedContext).apply {
      isFillViewport = false
      addView(body)
    }
    // Zero height with weight 1 lets the scroll area take whatever space is left after the choice
    // buttons, which are added to content later.
    content.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    fun paragraph(value: String, emphasis: Boolean = false) {
      val view = TextView(themedContext).apply {
        text = value
        textSize = 15f
        setLineSpacing(dp(activity, 3).toFloat(), 1f)
        setPadding(0, dp(activity, 5), 0, dp(activity, 7))
        if (emphasis) setTypeface(typeface, Typeface.BOLD)
      }
      body.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // The order matters: a persistence failure is reported before UNSET, and UNSET before the
    // enabled state.
    paragraph(
      when {
        suppressAnalyticsForProcess -> "当前状态：统计已临时关闭，设置读取或保存失败。请在此重新选择。"
        currentDecision == Decision.UNSET -> "当前状态：友盟基础使用统计默认启用。你尚未单独修改此设置。"
        enabled -> "当前状态：友盟基础使用统计已启用。"
        else -> "当前状态：友盟基础使用统计已关闭。"
      },
      emphasis = true
    )
    paragraph("本构建默认启用基础使用统计，不在首次打开时弹出选择提示。你可以在“统计与隐私”关闭或重新开启，关闭不影响原有音乐功能。", emphasis = true)
    paragraph(
      "启用后，应用会使用友盟同欣（北京）科技有限公司提供的友盟移动统计 SDK，了解应用的基础活跃情况和前台使用时长，用于改进产品。当前渠道标记为 Pelrazo；本应用的页面统计仅记录固定的主播放器页面 Pelrazo_Player，不把后台播放时间作为前台使用时间。"
    )
    paragraph(
      "应用还会记录固定类别的视觉体验分组、目录到达、预览、解锁点击、效果应用，以及激励广告的加载、展示和奖励结果，用于比较功能体验；这些自定义事件不包含歌曲、搜索词或音乐账号内容。"
    )
    paragraph(
      "SDK 可能处理 Android ID、OAID、GUID、GAID 等设备标识，以及设备型号、系统版本、屏幕参数、网络状态、本应用的包名和版本等设备、网络与应用基础信息。具体处理规则及联系渠道见下方友盟官方隐私政策。"
    )
    paragraph(
      "本应用不会主动向友盟传入歌名、搜索词、歌曲地址、歌单、音乐平台账号 ID、登录 Cookie、手机号或邮箱；不为统计申请电话、定位、相机或麦克风权限。本次接入关闭可选的 IMEI、IMSI、ICCID、Wi-Fi MAC、应用列表采集和安装归因。"
    )
    paragraph("统计开关与音乐账号授权相互独立。统计开启时会预初始化和初始化友盟统计 SDK。")
    paragraph(
      "关闭后，本应用立即停止主动记录页面与事件；SDK 已排队或进行中的请求可能尚未结束，完整禁用将在下一次自然进程启动时生效。若本次运行已关闭过统计，重新开启将在下一次自然进程启动时生效。应用不会为了切换设置而强行退出或打断音乐。此前已发送的数据不会由此自动删除，请按友盟隐私政策联系处理。"
    )
    paragraph("运营主体：示例运营公司。联系邮箱：contact@operator.example。本页说明基础统计功能；完整应用隐私政策可通过下方按钮查看。")

    // A missing browser or a refused launch only shows a toast, and the dialog stays open.
    body.addView(Button(themedContext).apply {
      text = "阅读 Pelrazo 隐私政策（浏览器打开）"
      isAllCaps = false
      minHeight = dp(activity, 48)
      setOnClickListener {
        try {
          activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/privacy.html")))
        } catch (_: ActivityNotFoundException) {
          Toast.makeText(activity, "未找到可打开隐私政策的浏览器", Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
          Toast.makeText(activity, "无法打开浏览器，请稍后重试", Toast.LENGTH_LONG).show()
        }
      }
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    body.addView(Button(themedContext).apply {
      text = "阅读友盟 SDK 隐私政策（浏览器打开）"
      isAllCaps = false
      minHeight = dp(activity, 48)
      setOnClickListener {
        try {
          activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(UMENG_PRIVACY_URL)))
        } catch (_: ActivityNotFoundException) {
          Toast.makeText(activity, "未找到可打开隐私政策的浏览器", Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
          Toast.makeText(activity, "无法打开浏览器，请稍后重试", Toast.LENGTH_LONG).show()
        }
      }
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    val dialog = AlertDialog.Builder(themedContext)
      .setTitle(if (settings) "统计与隐私" else "友盟基础统计与隐私说明")
      .setView(content)
      .create()
    // This is a one-element array so that the local functions and the listeners share one mutable
    // flag.
    val resolved = booleanArrayOf(false)
    fun resolve(value: Decision) {
      // resolve's own dismiss() fires the dismiss listener. The flag is already set by then, so
      // onDecision is not called a second time.
      if (resolved[0]) return
      resolved[0] = true
      dialog.dismiss()
      onDecision(value)
    }
    // commit() writes synchronously and returns success. An exception is mapped to false, so both
    // cases take the failure branch.
    fun saveChoice(value: Decision) {
      val saved = runCatching {
        activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
          .putInt(VERSION_KEY, NOTICE_VERSION)
          .putString(DECISION_KEY, value.name)
          .putLong(DECIDED_AT_KEY, System.currentTimeMillis())
          .commit()
      }.getOrDefault(false)
      if (saved) {
        suppressAnalyticsForProcess = false
        resolve(value)
      } else {
        // The choice could not be saved: stop analytics for this process and report no decision.
        suppressAnalyticsForProcess = true
        Toast.makeText(activity, "设置未能保存，本次停止主动统计；请在设置中重试", Toast.LENGTH_LONG).show()
        // UNSET is reported, so the caller is not told that the chosen value was stored.
        resolve(Decision.UNSET)
      }
    }
    fun choiceButton(label: String, value: Decision) {
      val button = Button(themedContext).apply {
        text = label
        isAllCaps = false
        minHeight = dp(activity, 48)
        setOnClickListener { saveChoice(value) }
      }
      // The choice buttons sit under the scroll area inside content, not inside body, so they stay
      // visible while the text scrolls.
      content.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(activity, 6) })
    }
    choiceButton("关闭基础统计", Decision.DECLINED)
    choiceButton("启用基础统计", Decision.ACCEPTED)
    // Back or an outside tap saves nothing and reports the decision read when the dialog opened.
    dialog.setOnCancelListener { resolve(currentDecision) }
    // Dismissed without a choice: report the current decision once.
    dialog.setOnDismissListener { if (!resolved[0]) { resolved[0] = true; onDecision(currentDecision) } }
    return try {
      // The height is applied only after show(). For example, a 2000 px tall screen gives a
      // content height of 1240 px.
      dialog.show()
      // Limit the content to 62% of the screen height.
      val height = (activity.resources.displayMetrics.heightPixels * 0.62f).toInt()
      content.layoutParams = content.layoutParams.apply { this.height = height }
      dialog
    } catch (_: WindowManager.BadTokenException) {
      // The activity window is gone; report the current decision without saving.
      resolve(currentDecision)
      null
    }
  }

  /**
   * Rounds to the nearest pixel: 3 dp at density 2.625 is 7.875, plus 0.5 gives 8.375, which
   * truncates to 8.
   */
  private fun dp(activity: Activity, value: Int): Int =
    (value.toFloat() * activity.resources.displayMetrics.density + 0.5f).toInt()
}
