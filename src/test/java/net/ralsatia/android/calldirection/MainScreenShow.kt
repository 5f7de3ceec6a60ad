/*
 * Renders the decor view into an ARGB_8888 bitmap the size of the laid-out window and saves it as
 * a full-quality PNG. It then walks the view tree depth first, printing each visible TextView's
 * text and, when it has one, its hint.
 */
package net.ralsatia.android.calldirection

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: brings up the launcher activity under Robolectric, writes a picture
 * of the screen to target/main-screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenShow {
    @Test
    fun show() {
        val activity = Robolectric.buildActivity(MainActivityOfApp::class.java).setup().get()
        val root = activity.window.decorView
        // Uses the decor view's laid-out size; setup() has made the activity visible, so layout
        // has already run.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the directory the test runs in, and the target
        // directory must already exist for the stream to open.
        val file = File("target/main-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to " + file.absolutePath)
        printTexts(root)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.visibility == View.VISIBLE) {
            println("text: '" + view.text + "'" + (if (view.hint != null) " hint: '" + view.hint + "'" else ""))
        }
        // Recurses into every child in order, so texts nested at any depth are printed.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
