/*
 * Builds the app's dark billing screens and bottom action sheets entirely in code, from one fixed
 * palette. Small factory helpers turn sizes in dp and palette colours into styled views. screen()
 * applies the edge-to-edge window setup first, builds a header, a scrolling body and a footer,
 * installs them as the activity's content and returns them in a Screen for the caller to fill. An
 * insets listener and a layout listener share four captured inset values, and together they decide
 * the padding of the root, the footer and the body.
 */
package com.pelrazo.app.billing

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object BillingUi {
    val BG = Color.rgb(11, 19, 26)
    val CARD = Color.rgb(20, 35, 45)
    val RAISED = Color.rgb(27, 45, 56)
    val BORDER = Color.rgb(44, 65, 77)
    val TEXT = Color.rgb(236, 244, 246)
    val MUTED = Color.rgb(148, 170, 181)
    val ACCENT = Color.rgb(109, 223, 197)
    val ACCENT_INK = Color.rgb(7, 39, 33)
    val ERROR = Color.rgb(255, 170, 161)

    /**
     * Converts dp to pixels and truncates rather than rounds, so at density 2.625 a value of 1
     * gives 2 px.
     */
    fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

    /**
     * Creates a rounded rectangle with a fixed 1 dp stroke whose radius is given in dp; when
     * border is null no stroke is set.
     */
    fun shape(c: Context, fill: Int, border: Int? = null, radius: Int = 16) =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(c, radius).toFloat()
            if (border != null) setStroke(dp(c, 1), border)
        }

    /**
     * Switches the window to edge-to-edge drawing with light bar icons, so screen() must supply
     * its own inset padding afterwards.
     */
    fun configure(a: Activity) {
        @Suppress("DEPRECATION")
        run {
            a.window.statusBarColor = BG
            a.window.navigationBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                a.window.isNavigationBarContrastEnforced = false
            // ADJUST_RESIZE makes the keyboard show up as an inset, which screen() reads to lift
            // the content above it.
            a.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) a.window.setDecorFitsSystemWindows(false)
            else a.window.decorView.systemUiVisibility = a.window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            // Clearing both LIGHT flags keeps the status and navigation bar icons light against
            // the dark BG.
            a.window.decorView.systemUiVisibility =
                a.window.decorView.systemUiVisibility and
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                // A value of 0 under this mask clears both light-appearance bits on API 30 and
                // above.
                a.window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        }
    }

    /**
     * Line spacing adds a fixed 3 dp between lines and keeps the multiplier at 1.
     */
    fun text(c: Context, s: String, sp: Float = 15f, color: Int = TEXT, bold: Boolean = false) =
        TextView(c).apply {
            text = s; textSize = sp; setTextColor(color); includeFontPadding = false
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setLineSpacing(dp(c, 3).toFloat(), 1f)
        }

    /**
     * On every click the button calls click; a primary button uses an ACCENT fill with ACCENT_INK
     * text, and a secondary one uses a CARD fill with a BORDER outline.
     */
    fun button(c: Context, s: String, primary: Boolean = true, click: () -> Unit) =
        Button(c).apply {
            text = s; textSize = 16f; isAllCaps = false
            minHeight = dp(c, 52); minimumHeight = dp(c, 52); minimumWidth = 0
            includeFontPadding = false
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10))
            // The disabled state is listed first because a ColorStateList takes the first match,
            // and the empty state set matches every state.
            val textColor = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()), intArrayOf(MUTED, if (primary) ACCENT_INK else TEXT))
            setTextColor(textColor)
            background = StateListDrawable().apply {
                addState(intArrayOf(-android.R.attr.state_enabled), shape(c, RAISED, BORDER))
                // 0x286DDFC5 is ACCENT's RGB at alpha 0x28, about 16% opacity, which gives the
                // pressed ripple a faint accent tint.
                addState(intArrayOf(), RippleDrawable(ColorStateList.valueOf(0x286DDFC5), shape(c, if (primary) ACCENT else CARD, if (primary) null else BORDER), null))
            }
            setOnClickListener { click() }
        }

    fun textButton(c: Context, s: String, color: Int = MUTED, click: () -> Unit) =
        Button(c).apply {
            text = s; textSize = 14f; isAllCaps = false
            minHeight = dp(c, 48); minimumHeight = dp(c, 48); minimumWidth = 0; includeFontPadding = false
            setPadding(dp(c, 8), 0, dp(c, 8), 0)
            // A disabled text button drops to the BORDER colour, so it reads as faded against CARD
            // and BG.
            setTextColor(ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()), intArrayOf(BORDER, color)))
            background = RippleDrawable(ColorStateList.valueOf(0x286DDFC5), shape(c, Color.TRANSPARENT, radius = 12), null)
            setOnClickListener { click() }
        }

    fun card(c: Context, padding: Int = 18) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(c, padding), dp(c, padding), dp(c, padding), dp(c, padding))
        background = shape(c, CARD, BORDER, 20)
    }

    /**
     * Adds a 1 px wide spacer of height h dp. It is only meant for a vertical LinearLayout.
     */
    fun space(parent: LinearLayout, h: Int) {
        parent.addView(View(parent.context), LinearLayout.LayoutParams(1, dp(parent.context, h)))
    }

    /**
     * Positive or zero heights are treated as dp, while negative ones pass through unchanged as
     * MATCH_PARENT (-1) or WRAP_CONTENT (-2). The width is always MATCH_PARENT.
     */
    fun params(c: Context, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT, topMargin: Int = 0, bottomMargin: Int = 0) =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, if (height >= 0) dp(c, height) else height).apply {
            this.topMargin = dp(c, topMargin); this.bottomMargin = dp(c, bottomMargin)
        }

    /**
     * Holds the views that screen() built, so callers can add content to body, footer and actions
     * or change title.
     */
    class Screen(
        val root: LinearLayout,
        val scroll: ScrollView,
        val body: LinearLayout,
        val footer: LinearLayout,
        val title: TextView,
        val header: LinearLayout,
        val actions: LinearLayout
    )

    /**
     * Replaces the activity's whole content view, so call it once, from onCreate. onBack runs when
     * the header's back button is tapped.
     */
    fun screen(activity: Activity, title: String, onBack: () -> Unit): Screen {
        configure(activity)
        val c = activity
        /**
         * These are written by the insets listener and read by layoutColumn, which also runs on
         * each layout, so column padding always uses the latest insets.
         */
        var insetLeft = 0
        var insetRight = 0
        var insetTop = 0
        var insetBottom = 0
        val root = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
        }

        val header = LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(c, 12), 0, dp(c, 12), 0)
        }
        /**
         * The back button's content description serves accessibility, because its label is only a
         * glyph.
         */
        val back = textButton(c, "‹", TEXT, onBack).apply {
            contentDescription = "返回"
            textSize = 28f
            background = shape(c, Color.TRANSPARENT, BORDER, 22)
            minHeight = dp(c, 44)
            minimumHeight = dp(c, 44)
        }
        header.addView(back, LinearLayout.LayoutParams(dp(c, 44), dp(c, 44)))
        val titleView = text(c, title, 17f, TEXT, true).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
        }
        header.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        /**
         * This 44 dp slot matches the back button's width, so the weighted title stays centred
         * even while actions is empty.
         */
        val actions = LinearLayout(c).apply { gravity = Gravity.CENTER }
        header.addView(actions,
            LinearLayout.LayoutParams(dp(c, 44), ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(header, params(c, 56))
        root.addView(View(c).apply { setBackgroundColor(BORDER) }, params(c, 1))

        val scroll = ScrollView(c).apply {
            isFillViewport = true
            clipToPadding = false
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        val body = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 24))
        }
        scroll.addView(body, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
        ))

        val footer = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 16))
            setBackgroundColor(BG)
        }
        root.addView(footer, params(c, LinearLayout.LayoutParams.WRAP_CONTENT))
        // In landscape the content is centred in a column at most 640dp wide.
        fun layoutColumn() {
            val maxTabletWidth = dp(c, 640)
            val wide = c.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            // For example, a landscape root of 2400 px at density 3 with a right inset of 120
            // gives (2400 - 0 - 120 - 1920) / 2 = 180, so the padding is 180 on the left and 300
            // on the right. Portrait never adds side margins.
            val side = if (wide) ((root.width - insetLeft - insetRight - maxTabletWidth) / 2).coerceAtLeast(0) else 0
            val left = insetLeft + side
            val right = insetRight + side
            // Padding is set only when a value differs, so the layout-change listener that calls
            // this does not keep asking for new layouts.
            if (root.paddingLeft != left || root.paddingRight != right || root.paddingTop != insetTop ||
                root.paddingBottom != insetBottom) root.setPadding(left, insetTop, right, insetBottom)
            val height = dp(c, if (wide) 48 else 56)
            if (header.layoutParams.height != height) {
                header.layoutParams = header.layoutParams.apply { this.height = height }
            }
        }
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutColumn() }
        /**
         * The keyboard height goes into the root's bottom padding, while the navigation bar inset
         * is added only to the footer or the body, and only while the keyboard is hidden.
         */
        root.setOnApplyWindowInsetsListener { _, insets ->
            val all = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            ) else null
            val top = all?.top ?: insets.systemWindowInsetTop
            val navigation = all?.bottom ?: insets.systemWindowInsetBottom
            val left = all?.left ?: insets.systemWindowInsetLeft
            val right = all?.right ?: insets.systemWindowInsetRight
            @Suppress("DEPRECATION")
            val ime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) insets.getInsets(WindowInsets.Type.ime()).bottom
                else if (insets.systemWindowInsetBottom > insets.stableInsetBottom + dp(activity, 100))
                    insets.systemWindowInsetBottom else 0
            @Suppress("DEPRECATION")
            val bottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) navigation else insets.stableInsetBottom
            insetLeft = left; insetRight = right; insetTop = top; insetBottom = ime; layoutColumn()
            // With no visible footer buttons, the body carries the navigation bar padding instead,
            // so the last content can scroll clear of the bar.
            val hasFooterButtons = footer.visibility != View.GONE && footer.childCount > 0
            footer.setPadding(
                dp(c, 16), dp(c, 12), dp(c, 16),
                dp(c, 16) + if (ime == 0) bottom else 0
            )
            body.setPadding(
                dp(c, 16), dp(c, 16), dp(c, 16),
                dp(c, 24) + if (!hasFooterButtons && ime == 0) bottom else 0
            )
            insets
        }
        activity.setContentView(root)
        /**
         * Requests an inset pass right after attaching, so the listener sets the first padding
         * before the screen is drawn.
         */
        root.requestApplyInsets()
        return Screen(root, scroll, body, footer, titleView, header, actions)
    }

    /**
     * When destructive is true the row is drawn in the ERROR colour instead of ACCENT.
     */
    data class Action(val label: String, val destructive: Boolean = false, val run: () -> Unit)

    /**
     * Shows a bottom-anchored card listing each action and a trailing cancel row. Tapping outside
     * the card or on cancel dismisses it without running anything.
     */
    fun showActions(activity: Activity, title: String, subtitle: String = "", actions: List<Action>) {
        val c = activity
        val dialog = Dialog(c)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        /**
         * FLAG_SECURE keeps this dialog out of screenshots and the recent-apps preview.
         */
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val card = card(c, 22).apply {
            addView(text(c, title, 20f, bold = true))
            if (subtitle.isNotBlank())
                addView(text(c, subtitle, 14f, MUTED), params(c, topMargin = 10))
            space(this, 16)
            actions.forEach { action ->
                addView(textButton(c, action.label, if (action.destructive) ERROR else ACCENT) {
                    // The dialog is dismissed before action.run, so an action that opens another
                    // dialog or finishes the activity does not leave this one on screen.
                    dialog.dismiss(); action.run()
                }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }, params(c, 52))
            }
            addView(View(c).apply { setBackgroundColor(BORDER) }, params(c, 1, topMargin = 8, bottomMargin = 8))
            addView(textButton(c, "取消") { dialog.dismiss() }, params(c, 48))
        }
        dialog.setContentView(card)
        /**
         * The transparent window background lets the card's own rounded shape show instead of the
         * dialog frame.
         */
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        dialog.window?.apply {
            // The width is the screen width minus 28 dp, which leaves a 14 dp margin on each side.
            // With bottom gravity, y lifts the sheet 16 dp above the bottom edge.
            setLayout(activity.resources.displayMetrics.widthPixels - dp(c, 28), WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            attributes = attributes.apply { y = dp(c, 16); dimAmount = .55f }
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            @Suppress("DEPRECATION")
            run {
                // The dialog has its own window, so the navigation bar colour and icon style set
                // by configure() are repeated here.
                navigationBarColor = BG
                decorView.systemUiVisibility = decorView.systemUiVisibility and
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
        }
    }

    /**
     * Maps a known visual id to its fixed display label. Null, or any other id, returns null.
     */
    fun visualName(id: String?) = when (id) {
        "orbit" -> "星球"; "cosmos" -> "深空星球"; "river" -> "星河"
        "aurora" -> "极光星河"; "vinyl" -> "唱片"; "amber" -> "琥珀唱片"
        "topography" -> "音域回响"; "workshop" -> "音域回响 · WE"
        "tunnel" -> "滚筒"; "requiem" -> "安魂"; else -> null
    }
}
