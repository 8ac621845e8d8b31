package com.selvotro.sms;

import android.app.Application;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.selvotro.sms.database.local.AppDatabase;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Each test is one run of the app's process. Robolectric gives each a new Application but keeps
 * static state, so the process-wide WorkManager and database end with the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endProcess() throws Exception {
        WorkManager.getInstance(app).cancelAllWork();
        AppDatabase.getInstance(app).close();
        clear(AppDatabase.class, "instance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
