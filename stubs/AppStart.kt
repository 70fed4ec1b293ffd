/*
 * The start: runs the app in Robolectric, its host, against the stub backend. It does the host's
 * parts (Firebase's init provider, launching the activities the app starts) and prints the screen
 * that is showing. Run it with the README's start command.
 */
package stubs

import android.app.Activity
import com.google.firebase.provider.FirebaseInitProvider
import com.selravo.scannerapp.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        StubBackend.start()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.selravo.scannerapp.firebaseinitprovider")
        // MainActivity opens the login screen on top of itself
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        println("Showing: ${screen.javaClass.simpleName}")
    }
}
