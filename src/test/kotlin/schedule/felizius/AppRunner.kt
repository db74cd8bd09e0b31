/*
 * Adjusts Robolectric's per-test setup before handing over to the standard beforeTest. It clears
 * the repository singleton inside the test's sandbox, and it switches on content-provider
 * installation in that sandbox's test environment.
 */
package schedule.felizius

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric with each test in a new app process, as far as the app's own state goes: the
 * repository singleton is dropped before `App.onCreate` (a thread left over from an earlier test
 * cannot leave its own behind), and the step of Android's start that Robolectric leaves out by
 * default runs: the manifest's content providers (androidx.startup's, which initializes
 * WorkManager) are installed before `App.onCreate`, as on a device.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // The class is loaded through the sandbox's class loader, because the test runs against
        // that copy. Clearing the runner's own copy would leave the sandbox's INSTANCE untouched.
        sandbox.robolectricClassLoader.loadClass("schedule.felizius.data.Repository").getDeclaredField("INSTANCE")
            .apply { isAccessible = true }.set(null, null)
        val env = (sandbox as AndroidSandbox).testEnvironment
        // The setter is found by reflection on the environment's runtime class. It runs before
        // super.beforeTest, where Robolectric prepares the application, so providers are installed
        // for that start.
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
