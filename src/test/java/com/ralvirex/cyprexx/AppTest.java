package com.ralvirex.cyprexx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.ralvirex.cyprexx.reophoto.database.DataManager;
import com.ralvirex.cyprexx.reophoto.model.FieldRep;
import com.ralvirex.cyprexx.reophoto.model.TMApplication;
import com.ralvirex.cyprexx.reophoto.task.SyncService;
import com.ralvirex.cyprexx.reophoto.task.UpdateService;
import com.ralvirex.cyprexx.reophoto.task.UploadService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StubServer;

/**
 * Base of the job tests: the app under Robolectric against the replacement back-end
 * (stubs.server.StubServer), started once and emptied before each test, with the account
 * {@link #USER} / {@link #PASSWORD} (tier "free") ready on it. AsyncTasks run one at a time on a
 * real background thread, as on a device; {@link #idle()} waits for them and the main looper, and
 * {@link #runServices()} runs the services the app started.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

    public static final String USER = "rep@example.com", PASSWORD = "secret";

    /** Tasks handed to the AsyncTask executor and not finished yet. */
    private static final AtomicInteger busy = new AtomicInteger();
    /** What the first AsyncTask to fail threw, for {@link #idle()} to report. */
    private static volatile RuntimeException crash;
    private static final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AsyncTask");
        t.setDaemon(true);
        return t;
    });

    protected TMApplication app;

    /** Loads the server's classes outside Robolectric's sandboxes, so every test talks to the one server. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("stubs.server").build();
        }

        /** Closes the app's database once the application has terminated (its onTerminate still writes to it). */
        @Override
        protected void afterTest(FrameworkMethod method, java.lang.reflect.Method bootstrappedMethod) {
            super.afterTest(method, bootstrappedMethod);
            try {
                bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(AppTest.class.getName())
                        .getMethod("closeDatabase").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
        StubServer.addAccount(USER, PASSWORD);
        app = (TMApplication) RuntimeEnvironment.getApplication();
        crash = null;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            busy.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    crash = e;
                } finally {
                    busy.decrementAndGet();
                }
            });
        });
    }

    /** The app's statics outlive the test's application: clear the running flags (the runner closes the database). */
    @After
    public void closeApp() {
        idle();
        SyncService.isRunning = UploadService.isRunning = UpdateService.isRunning = false;
    }

    /** Called by the runner in the test's sandbox after the application's onTerminate. */
    public static void closeDatabase() {
        if (DataManager.getInstance() != null) {
            DataManager.getInstance().closeDatabase();
        }
    }

    /** Stores a logged-in field rep for USER with a fresh token, as a successful login does; tier "free", "standard" or "professional". */
    protected void logIn(String tier) {
        StubServer.setTier(USER, tier);
        int level = tier.equals("professional") ? TMApplication.REOPRO : tier.equals("standard") ? TMApplication.REOLITE : TMApplication.REOFREE;
        app.setFieldRep(new FieldRep(USER, PASSWORD, "test-device", StubServer.issueToken(USER), level));
        app.setLoggedIn(true);
    }

    /** Keeps the AsyncTask thread busy until the returned latch counts down, so tasks started meanwhile wait. */
    protected CountDownLatch holdBackground() {
        CountDownLatch hold = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return null;
            }
        }.execute();
        return hold;
    }

    /** Runs the main looper and waits for AsyncTasks until neither has work left (20 s at most); an AsyncTask's failure is thrown here. */
    protected void idle() {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            if (crash != null) {
                RuntimeException e = crash;
                crash = null;
                throw e;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (busy.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return;
            if (System.currentTimeMillis() > end) fail("the app is still busy after 20 s");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs each service the app started, and those they start, one after another on this thread
     * (IntentServices, WakefulIntentService ones included), idling after each. Returns how many
     * were started.
     */
    @SuppressWarnings("unchecked")
    protected int runServices() {
        int count = 0;
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; count++) {
            try {
                Class<?> c = Class.forName(i.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(c)) {
                    IntentServiceController<IntentService> s =
                            Robolectric.buildIntentService((Class<IntentService>) c, i).create();
                    s.handleIntent().destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return count;
    }
}
