package cn.talteno.provision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: MainActivity under Robolectric with the stand-in device in range, one scan run,
 * and a PNG of the screen written to target/ (`mvn -q test -Dtest=StartAppTest`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun startsAndShowsTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*EpdBleClient(app).requiredPermissions(), *WifiScanner.requiredPermissions())
        StandInEpdDevice().advertise()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btnScan)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("EPD 配网", activity.title)
        assertEquals(R.style.Theme_EpdProvision, shadowOf(activity).callGetThemeResId())
        val root = activity.window.decorView
        // The EXACTLY specs and the layout call fix the view tree to the bitmap's size before it
        // is drawn.
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; absoluteFile makes the printed path a
        // full one.
        val png = File("target/screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")
    }
}
