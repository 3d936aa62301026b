// Part of the device keystore stand-in: installs FakeAndroidKeyStore before each test's
// Application is created.
package com.selletra.standin;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/** Robolectric calls this before every test's Application is created (META-INF/services). */
public final class FakeAndroidKeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        FakeAndroidKeyStore.install();
    }
}
