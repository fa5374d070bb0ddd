/*
 * Robolectric test runner for tests that need the device's "AndroidKeyStore" (the app's start
 * opens it): before each test's application is created, it installs a new, empty
 * AndroidKeyStoreProvider stand-in. Use it with @RunWith(DeviceRobolectricTestRunner.class).
 */
package com.zenvovo.stubs.crypto;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;
import java.security.Security;

public class DeviceRobolectricTestRunner extends RobolectricTestRunner {

    public DeviceRobolectricTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * The provider is installed through the sandbox's own copy of its class, so that it takes
     * the KeyGenParameterSpec the code under test builds (the sandbox loads android.* itself).
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        sandbox.bootstrappedClass(AndroidKeyStoreProvider.class).getMethod("install").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        super.afterTest(method, bootstrappedMethod);
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
    }
}
