package com.obdarel.wearable;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for tests whose app code calls a server through Apache HttpClient (DefaultHttpClient:
 * the weather and pressure clients, and the app-update check that the dashboard and Me start). android-all carries a few old org.apache.http classes of its
 * own (SSLSocketFactory among them) that the sandbox would take before the httpclient jar's, and
 * the mix fails on the first https request. Here org.apache.http comes whole from the test class
 * path, which must list httpclient before android-all (pom.xml).
 */
public class HttpClientTestRunner extends RobolectricTestRunner {

    public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
