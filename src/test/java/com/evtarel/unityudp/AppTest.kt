package com.evtarel.unityudp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.evtarel.unityudp.data.ProjectData
import com.evtarel.unityudp.data.StorageService
import com.evtarel.unityudp.ui.MainViewModel
import java.time.Duration
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Starts MainActivity as the launcher does and reads and taps its Compose screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val viewModel get() = ViewModelProvider(controller.get())[MainViewModel::class.java]

    fun save(vararg projects: ProjectData) = StorageService(RuntimeEnvironment.getApplication()).saveProjects(projects.toList())

    /** Starts the app anew: a new activity whose new view model loads the stored projects. */
    fun launch() {
        // AndroidViewModelFactory keeps the first Application it saw; each Robolectric test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Idles the main looper until [done], while the UDP work runs on its own threads. */
    fun waitFor(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            Thread.sleep(10)
            idle()
        }
        fail("timed out: " + texts())
    }

    private fun roots(): List<View> =
        listOf(controller.get().window.decorView) +
            listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    fun nodes() = roots().mapNotNull { composeRoot(it) }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    fun texts() = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun shows(text: String) = text in texts()

    /** The [nth] node, in screen order, that holds [text]. */
    fun node(text: String, nth: Int = 0) = nodes().filter { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }[nth]

    fun enabled(text: String) = node(text).config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(text: String, nth: Int = 0) {
        node(text, nth).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun type(label: String, value: String) {
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }
}
