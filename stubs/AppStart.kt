/*
 * The start: runs the app in Robolectric, its host, against the stub backend. TestHost does the
 * host's parts (the stub backend, Firebase's init provider, launching the activities the app
 * starts); this prints the screen that is showing. Run it with the README's start command.
 */
package stubs

import android.app.Activity
import com.selravo.scannerapp.MainActivity
import com.selravo.scannerapp.TestHost
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Sets up MainActivity, launches what nextStarted returns for it, prints its class name.
 */
class AppStart : TestHost() {

    @Test
    fun start() {
        // MainActivity opens the login screen on top of itself
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = launch<Activity>(nextStarted(main)).get()
        println("Showing: ${screen.javaClass.simpleName}")
    }
}
