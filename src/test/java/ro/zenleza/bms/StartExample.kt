package ro.zenleza.bms

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the host's part under Robolectric (AppRule), then ComposeActivity against the
 * stand-in server. Prints the texts on the screen and saves target/start.png. With
 * -Dstart.email=… -Dstart.password=… it signs in first. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    @get:Rule
    val app = AppRule()

    @Test
    fun start() {
        app.text("Intră în cont")
        System.getProperty("start.email")?.let { app.signIn(it, System.getProperty("start.password").orEmpty()) }
        app.advance(500)
        val texts = app.compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("== Screen texts ==\n" + texts.joinToString("\n"))
        val view = app.compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: target/start.png ==")
    }
}
