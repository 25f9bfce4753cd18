/*
 * Registers an ArchLifecycleApp observer on the process-wide lifecycle at startup and exposes that
 * lifecycle's current state statically.
 */
package it.toscana.cfr;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

public class MyApplication extends Application {

    private static Lifecycle lifecycle;

    /**
     * Works only after onCreate has stored the lifecycle; before that the static field is null.
     */
    public static Lifecycle.State getCurrentState() {
        return lifecycle.getCurrentState();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        lifecycle.addObserver(new ArchLifecycleApp());
    }

}
