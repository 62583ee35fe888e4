/*
 * Launches the main activity under Robolectric with native graphics and lets the main looper run
 * for about three seconds so the update check can post its answer. It then draws the activity
 * window and any dialog still showing onto one bitmap and saves it as a PNG.
 */
package com.example.viva

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

// The start: Android (here Robolectric) starts MainActivity from the manifest, and what the screen shows,
// with a dialog the update check may bring, is written to target/screen.png. Run: mvn test -Dtest=Launch
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Thirty rounds of idling with a 100 ms sleep give about three seconds of wall time: the
        // sleep lets a background thread finish, and the idle runs whatever it posted to the main
        // looper.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } // the update check answers
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        // A dialog has its own window, so drawing the decor view leaves it out; it is added only
        // when the latest dialog is still showing.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            canvas.drawColor(0x99000000.toInt())
            // This centres the dialog: a 480-wide screen with a 400-wide dialog shifts it right by
            // 40.
            canvas.translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f)
            it.draw(canvas)
        }
        // The relative path resolves against the working directory, and `use` closes the file even
        // if compress throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
