package it.toscana.cfr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start, run by the README's start command and left out of the tests: Robolectric
 * stands in for Android, which would create the process lifecycle's provider and launch the
 * activity that the manifest declares as the launcher. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();

        System.out.println("Screen: " + activity.getComponentName().getClassName());
        System.out.println("Loaded URL: " + shadowOf(activity._webview).getLastLoadedUrl());
        System.out.println("No-signal view shown: " + (activity._no_signal.getVisibility() == View.VISIBLE));
    }

    /** Starts MainActivity from the intent and allows each permission it asks for. */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest answered = null, request;
        while ((request = shadowOf(activity).getLastRequestedPermission()) != answered) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            answered = request;
        }
        return controller;
    }
}
