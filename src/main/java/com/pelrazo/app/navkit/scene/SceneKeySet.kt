/*
 * Wraps integer keys in distinct parcelable data classes, so Content(2) and FloatingContent(2)
 * never compare equal.
 */
package com.pelrazo.app.navkit.scene

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * [Scene] 内部使用的具名 key 类型集合。
 *
 * 用带名字的类型包装裸整数 key，调试时能看到 `Content(key=2)` 这类含义清晰的值。
 */
sealed interface SceneKeySet : Parcelable {

    @Parcelize
    data class Content(val key: Int) : SceneKeySet

    @Parcelize
    data class FloatingContent(val key: Int) : SceneKeySet

}
