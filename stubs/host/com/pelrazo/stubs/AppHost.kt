/*
 * The app's host here: starts the stand-in servers and keystore, launches MainActivity under
 * Robolectric with its native graphics and saves what the screen shows to target/screens/.
 * Run it with the README's start command; it is not part of the test suite.
 */
package com.pelrazo.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.pelrazo.app.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppHost {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        StandInServer().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val view = activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            val file = File(System.getProperty("user.dir"), "target/screens/main.png")
            file.parentFile.mkdirs()
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("MainActivity is on screen; picture saved to $file")
        }
        AndroidKeyStoreStandIn.remove()
    }
}
