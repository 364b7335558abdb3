/*
 * Shows the member account screen, built from the phone number and membership snapshot held by
 * SubscriptionRepository, and refreshes that state on a background thread each time the activity
 * resumes. It also offers sign-out and account deletion. Results come back through runOnUiThread.
 * The refreshing and mutating flags stop overlapping work, and a change to epoch makes a pending
 * refresh callback do nothing.
 */
package com.pelrazo.app.billing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import java.util.concurrent.Executors
import me.jessyan.autosize.internal.CancelAdapt

class MemberAccountActivity : Activity(), CancelAdapt {
  /**
   * One thread, so refresh, revoke and delete calls run one at a time in the order they were
   * submitted.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private lateinit var repo: SubscriptionRepository
  private lateinit var screen: BillingUi.Screen
  private var refreshing = false
  private var mutating = false

  // Bumped to invalidate refresh callbacks that are still in flight.
  private var epoch = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keeps account details out of screenshots and the recent-apps preview.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    repo = SubscriptionRepository.get(this)
    screen = BillingUi.screen(this, "Pelrazo 账号") { finish() }
    screen.footer.visibility = View.GONE
  }

  override fun onResume() {
    super.onResume()
    render()
    refreshMembership()
  }

  private fun refreshMembership() {
    // Skips the refresh while one is already running, while a deletion is running, or when no
    // account is stored.
    if (refreshing || mutating || repo.storedState() == null) return
    val requestEpoch = ++epoch
    refreshing = true
    render()
    worker.execute {
      runCatching { repo.refresh() }
      runOnUiThread {
        // A sign-out or onDestroy bumps epoch, so this callback is dropped and leaves refreshing
        // as that path set it. Refresh errors are swallowed, and the screen shows whatever
        // snapshot the repository holds.
        if (isFinishing || isDestroyed || requestEpoch != epoch) return@runOnUiThread
        refreshing = false
        render()
      }
    }
  }

  private fun render() {
    // The body is rebuilt on every call, so the scroll offset is saved first and restored after
    // layout in the post below.
    val scrollPosition = screen.scroll.scrollY
    val presentation = MemberAccountPresentation.from(
      repo.storedState()?.session?.phoneMasked,
      repo.snapshot(),
    )
    MemberAccountContent.render(
      this,
      screen.body,
      presentation,
      refreshing,
      mutating,
      MemberAccountContent.Actions(
        login = { startActivity(Intent(this, PhoneLoginActivity::class.java)) },
        purchase = {
          startActivity(
            Intent(this, PurchaseActivity::class.java)
              .putExtra(PurchaseActivity.EXTRA_RENEW, presentation.active),
          )
        },
        refresh = ::refreshMembership,
        logout = ::logoutAccount,
        manage = ::manageAccount,
      ),
    )
    screen.scroll.post {
      if (!isFinishing && !isDestroyed) {
        screen.scroll.scrollTo(0, scrollPosition)
      }
    }
  }

  private fun logoutAccount() {
    if (mutating || repo.storedState() == null) return
    BillingUi.showActions(
      this,
      "退出账号？",
      "退出后可随时通过手机号重新登录。",
      listOf(BillingUi.Action("确认退出", destructive = true) {
        // The pending refresh callback will now be ignored, so refreshing must be cleared here
        // instead.
        epoch++
        refreshing = false
        // Sign-out happens on the UI thread. Any revocation it returns is sent in the background,
        // and its failure is ignored.
        val revocation = repo.signOut()
        if (revocation != null) {
          worker.execute {
            runCatching { repo.revoke(revocation) }
          }
        }
        render()
      }),
    )
  }

  private fun manageAccount() {
    if (mutating || repo.storedState() == null) return
    BillingUi.showActions(
      this,
      "账号与安全",
      actions = listOf(BillingUi.Action("注销 Pelrazo 账号", destructive = true) {
        showManageAccountConfirm()
      }),
    )
  }

  private fun showManageAccountConfirm() {
    BillingUi.showActions(
      this,
      "注销账号？",
      "移除手机号与登录信息后，将无法通过此账号恢复会员。必要交易记录按隐私政策保留。",
      listOf(BillingUi.Action("确认注销账号", destructive = true) {
        // Ignores a second confirm while a deletion is already running.
        if (mutating) return@Action
        mutating = true
        render()
        worker.execute {
          val result = runCatching { repo.deleteAccount() }
          runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            mutating = false
            Toast.makeText(
              this,
              if (result.isSuccess) "账号已注销" else "暂时无法注销，请稍后重试",
              Toast.LENGTH_LONG,
            ).show()
            render()
          }
        }
      }),
    )
  }

  override fun onDestroy() {
    epoch++
    worker.shutdownNow()
    super.onDestroy()
  }
}
