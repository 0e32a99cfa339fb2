package com.dalratix.jp.dataviewer;

import com.dalratix.jp.dataviewer.db.HistoryDBAdapter;
import com.dalratix.jp.dataviewer.db.MasterDBAdapter;
import com.dalratix.jp.dataviewer.db.SelectedLapDBAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Robolectric gives each test a new application, but the app's own static singletons live on in
 * the sandbox. A test that relies on them starts with {@link #resetSingletons()} so that it sees
 * what a fresh process would see.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetSingletons() {
        setStatic(MasterDBAdapter.class, "sInstance", null);
        setStatic(HistoryDBAdapter.class, "sInstance", null);
        setStatic(SelectedLapDBAdapter.class, "sInstance", null);
        setStatic(SensorsRecordIF.class, "listeners", new ArrayList<>());
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
