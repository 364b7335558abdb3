/*
 * Runs a stack page's entrance and exit through one Animatable progress value, and exposes
 * placement and entrance completion as read-only StateFlows. waitAppear pairs with notifyPlaced,
 * and the enterAnimEnd flag depends on onAppear reaching its target. The two summing helpers count
 * only later-pushed scenes that have not disappeared. The StackScene sum is unclamped, so two
 * fully visible scenes above give 2, while the dialog sum is capped at 1.
 */
package com.pelrazo.app.navkit.scene

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * `StackScene` —— 页面栈中 Scene 的基类。
 *
 * 生命周期：push、appear、disappear、pop。
 *
 * 1. `onPush()` —— 入场进度归零
 * 2. `waitAppear()` —— 等待 Scene 被放入渲染树
 * 3. `onAppear()` —— 入场动画，到达目标值时标记 `enterAnimEnd`
 * 4. `onDisappear()` —— 退场动画
 * 5. `onPop()` —— 清除放置标记
 */
abstract class StackScene : Scene() {

    companion object {
        /**
         * Shared by the enter and exit springs so both run at the same speed.
         */
        private const val SPRING_STIFFNESS = 300f
    }

    /** 入场/退场动画进度，0 = 完全隐藏，1 = 完全可见。 */
    val enterProgress = Animatable(0f)

    /** Scene 是否已被放入渲染树。 */
    private val _placed = MutableStateFlow(false)
    val placed: StateFlow<Boolean> = _placed

    /** Scene 是否已完成入场动画。 */
    private val _enterAnimEnd = MutableStateFlow(false)
    val enterAnimEnd: StateFlow<Boolean> = _enterAnimEnd

    /**
     * 标记 Scene 已进入渲染树。
     */
    fun notifyPlaced() {
        // Releases any coroutine suspended in waitAppear.
        _placed.value = true
    }

    override suspend fun onPush() {
        // snapTo jumps without animating, so a reused scene always starts its entrance from fully
        // hidden, and its entrance counts as unfinished again.
        enterProgress.snapTo(0f)
        _enterAnimEnd.value = false
    }

    /** 挂起直到 Scene 被放入渲染树。 */
    override suspend fun waitAppear() {
        // Returns at once if the scene is already placed; otherwise it suspends until placed
        // becomes true.
        _placed.first { it }
    }

    override suspend fun onAppear() {
        // No-bounce damping keeps progress from overshooting 1.
        enterProgress.animateTo(
            1f,
            spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = SPRING_STIFFNESS)
        ) {
            // Set only when the spring actually reaches 1, so an animation cancelled partway
            // leaves enterAnimEnd unchanged.
            if (value == targetValue) _enterAnimEnd.value = true
        }
    }

    override suspend fun onDisappear() {
        enterProgress.animateTo(
            0f,
            spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = SPRING_STIFFNESS)
        )
    }

    override suspend fun onPop() {
        // Makes a later waitAppear suspend again until notifyPlaced is called.
        _placed.value = false
    }

    /**
     * 获取在自己之上的所有 [StackScene] 的 [enterProgress] 之和。
     *
     * **不包含 [DialogScene] 的 enterProgress**。
     *
     * @param scenes 所有 Scene 快照列表。
     */
    fun aheadEnterProgress(scenes: List<Scene>): Float =
        scenes
            .asSequence()
            .filterIsInstance<StackScene>()
            // 在自己之上:id 更大（更晚 push）
            .filter { it.id > this.id }
            // 过滤已消失的 Scene
            .filter { it.stage.value != SceneStage.Disappeared }
            .fold(0f) { acc, it -> acc + it.enterProgress.value }

    /**
     * 获取在自己之上的所有 [DialogScene] 的 enterProgress 之和，限制在 0..1 之间。
     *
     * @param scenes 所有 Scene 快照列表。
     * @return 0f 表示没有前置 dialog；1f 表示 dialog 已完全可见。
     */
    fun dialogForegroundProgress(scenes: List<Scene>): Float =
        scenes
            .asSequence()
            .filterIsInstance<DialogScene>()
            .filter { it.id > this.id }
            .filter { it.stage.value != SceneStage.Disappeared }
            .fold(0f) { acc, it -> acc + it.enterProgress.value }
            .coerceIn(0f, 1f)
}
