package com.cc.ccdtdiagapp.stubs;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's file watching under Robolectric. Robolectric's FileObserver shadow opens a watch
 * service (an inotify instance of the machine, which allows few per user) for every observer and
 * never closes it, and the app's service watches its files folder with a new tree of observers
 * each time it is created, so a run of many app starts used up the machine's limit. This shadow
 * (set in robolectric.properties) notes each observer, so the host can end them all when it ends a
 * run of the app, as the end of the app's process would.
 */
@Implements(FileObserver.class)
public class HostFileObserver extends ShadowFileObserver {
    private static final List<HostFileObserver> OPEN = new ArrayList<>();

    @Override
    @Implementation
    protected void __constructor__(String path, int mask) {
        super.__constructor__(path, mask);
        synchronized (OPEN) {
            OPEN.add(this);
        }
    }

    @Override
    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        super.__constructor__(files, mask);
        synchronized (OPEN) {
            OPEN.add(this);
        }
    }

    /**
     * Stops every observer made so far, lets their watching threads end and closes their watch
     * services.
     */
    public static void closeAll() throws Exception {
        synchronized (OPEN) {
            for (HostFileObserver o : OPEN) {
                o.stopWatching();
            }
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("ShadowFileObserver")) {
                    t.interrupt();
                    t.join(200);
                }
            }
            Field service = ShadowFileObserver.class.getDeclaredField("watchService");
            service.setAccessible(true);
            for (HostFileObserver o : OPEN) {
                ((WatchService) service.get(o)).close();
            }
            OPEN.clear();
        }
    }
}
