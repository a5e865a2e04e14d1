package com.soldenor.mlplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.soldenor.mlplayer.downloader.CMDownloadService;
import com.soldenor.mlplayer.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * A real CMDownloadService, handed to whoever binds it (Robolectric does not create bound services).
 */
class DownloadServices {

    static CMDownloadService bindable() {
        // Created before binding so that onBind hands back the binder of this same instance.
        CMDownloadService service = Robolectric.buildService(CMDownloadService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // From here on, any bindService for this component connects to the binder of this instance
        // rather than starting a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CMDownloadService.class),
                service.onBind(new Intent(app, CMDownloadService.class)));
        return service;
    }

    /**
     * Each test gets a new app with new folders, in the same JVM: forget the folders that statics
     * kept from the last one (FileProvider's paths, FileUtils' root), as a new process would.
     */
    static void newFiles() throws Exception {
        // FileProvider keeps its parsed paths in this static map. Reflection on the field name
        // throws NoSuchFieldException if the library renames it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Points FileUtils at the current test application's cache folders.
        FileUtils.initCacheDirectory(RuntimeEnvironment.getApplication());
    }

    /** what the notification's pause (5), resume (6) and cancel (7) actions send */
    static void notificationAction(CMDownloadService service, int state, String url) {
        // The flags are 0 and the start id is 1.
        service.onStartCommand(new Intent().putExtra("state", state).putExtra("downUrl", url), 0, 1);
    }
}
