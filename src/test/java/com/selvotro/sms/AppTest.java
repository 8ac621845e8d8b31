package com.selvotro.sms;

import android.app.Application;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.selvotro.sms.database.local.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Each test is one run of the app's process. Robolectric gives each a new Application but keeps
 * static state, which background work of an earlier test may even set again, so each test starts
 * its own process-wide database and WorkManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() throws Exception {
        clear(AppDatabase.class, "instance");
        AppDatabase.getInstance(app);
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        WorkManager.getInstance(app);
    }

    @After
    public void endProcess() {
        WorkManager.getInstance(app).cancelAllWork();
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
