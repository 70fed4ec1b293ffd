/*
 * Stand-in for Google Play services, a host app that Robolectric lacks: ProviderInstaller.installIfNeeded
 * would always throw there. This Robolectric shadow returns instead; robolectric.properties registers
 * it for the tests and the start.
 */
package stubs

import android.content.Context
import com.google.android.gms.security.ProviderInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Installs nothing and never throws, unlike Play services' installIfNeeded.
 */
@Implements(ProviderInstaller::class)
class ShadowProviderInstaller {
    companion object {
        @JvmStatic
        @Implementation
        fun installIfNeeded(context: Context) {
        }
    }
}
