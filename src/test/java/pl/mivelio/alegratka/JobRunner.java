package pl.mivelio.alegratka;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;

import apistandin.ApiStandIn;

/**
 * Starts the API stand-in once per JVM, before any application is created, and points the app at it.
 * The stand-in and this class stay outside Robolectric's sandbox, so tests see the same server.
 */
public class JobRunner extends RobolectricTestRunner {

    public static final ApiStandIn API;

    static {
        try {
            // Port 0 lets the OS pick a free port, so the URLs are read back from the server.
            API = ApiStandIn.start(0);
        } catch (IOException e) {
            // A failure here stops the class from loading, so every test in the JVM fails.
            throw new IllegalStateException(e);
        }
        // Set before any application exists, so the app reads these addresses at startup.
        System.setProperty("alegratka.api", API.apiUrl());
        System.setProperty("sst.config", API.sstConfigUrl());
        System.setProperty("sst.sui", API.sstSuiUrl());
    }

    public JobRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Excluded classes come from the outer class loader, so every sandbox sees the same static
        // API.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("apistandin")
                .doNotAcquireClass(JobRunner.class)
                .build();
    }
}
