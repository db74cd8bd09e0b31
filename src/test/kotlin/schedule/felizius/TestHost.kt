/*
 * Holds the helpers the tests share: stub servers started lazily from stubs/sample, re-pointing of
 * the host settings at them, a reset of the repository singleton, and a reader of on-screen texts
 * from the Compose semantics tree.
 */
package schedule.felizius

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import java.io.File
import schedule.felizius.data.Repository
import stubs.Stubs

/**
 * What the tests share: the stand-ins, started once per test JVM with the sample data, and the
 * reset of the process-wide state that Android would drop with the app's process.
 */
object TestHost {
    /**
     * by lazy starts the servers on first access only and reuses them while this object lives in
     * its class loader.
     */
    private val running: Stubs.Running by lazy { Stubs.startAll(File("stubs/sample")) }

    /**
     * This sandbox's stand-ins. Each Robolectric sandbox (one per graphics mode) starts its own,
     * while the host settings are the JVM's, so each use points them here again.
     */
    val stubs: Stubs.Running get() = running.apply { pointHere() }

    /**
     * Drops the repository singleton, as the end of the app's process would: the next
     * `Repository.get` builds a new one from the disk cache. (AppRunner does this before each test.)
     */
    fun endProcess() {
        Repository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** The texts on the screen, in layout order. */
    fun screenTexts(rule: ComposeTestRule): List<String> {
        val out = mutableListOf<String>()
        // Depth-first walk over the unmerged tree. Each node's editable text comes before its Text
        // entries, then its children follow in order, which gives layout order.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach { walk(it) }
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        // Blank entries are dropped, for example a field holding only spaces.
        return out.filter { it.isNotBlank() }
    }
}
