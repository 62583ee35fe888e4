package com.example.viva

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

// Every test starts without a licence: no test makes or stores a key that passes the check.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("viva_prefs", Context.MODE_PRIVATE)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun startsOnTheActivationScreenAndSendsTheWebViewToTheSite() {
        val activity = start()

        assertEquals(View.VISIBLE, activity.visibility(R.id.activationOverlay))
        assertEquals(View.GONE, activity.visibility(R.id.mainLayout))
        assertTrue(shadowOf(activity.webView).lastLoadedUrl.startsWith("https://www.vivastreet.co.uk/"))
        assertEquals("Introdu codul de activare", activity.text(R.id.tvWelcomeSubtitle))
        assertEquals("Versiunea: 2.0.0", activity.text(R.id.tvVersionOverlay))
        assertTrue(activity.findViewById<RadioButton>(R.id.rbRoOverlay).isChecked)
        assertTrue(activity.findViewById<RadioButton>(R.id.rbRoOverlay).isChecked)
    }

    @Test
    fun languageChosenOnTheOverlayTurnsTheTextsAndIsKept() {
        start().apply {
            findViewById<RadioButton>(R.id.rbEnOverlay).performClick()
            assertEquals("Enter activation code", text(R.id.tvWelcomeSubtitle))
            assertEquals("License Key / Code", findViewById<EditText>(R.id.etLicenseKeyOverlay).hint.toString())
            assertEquals("Version: 2.0.0", text(R.id.tvVersionOverlay))
        }
        start().apply {
            assertTrue(findViewById<RadioButton>(R.id.rbEnOverlay).isChecked)
            assertEquals("Enter activation code", text(R.id.tvWelcomeSubtitle))
        }
    }
}
