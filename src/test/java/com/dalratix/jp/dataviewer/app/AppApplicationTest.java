package com.dalratix.jp.dataviewer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalratix.jp.dataviewer.jni.JNISupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {

    @Test
    public void startLoadsTheNativeLibraryAndTheDefaultSettings() {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();

        // onCreate ran JNISupport.init, which loads libSensorsRecordIF and calls its Initialize().
        assertEquals(app.getExternalCacheDir().getAbsolutePath(), JNISupport.getTemporaryDirectoryPath());
        assertEquals(1, app.getSettingData().getMapSize());
        assertTrue(app.getSettingData().isInitialStartup());
    }
}
