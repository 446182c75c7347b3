/*
 * Walks through the app's first run as a user would see it. The launcher activity is built from
 * the manifest's launch intent, and its last permission request is answered as granted, both in
 * the shadow application and through onRequestPermissionsResult. The activity started after that
 * answer is then built, its texts are listed and its window is drawn. Nothing is asserted, so the
 * run fails only on an exception, such as a null launch intent, permission request or next intent.
 */
package com.multi.emulator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts the app on the Robolectric host (not a test; see README, "Start the program"): the
 * manifest's launcher activity, the storage permission accepted, then MainActivity. Prints the
 * texts on the screen and writes the window to target/start-screen.png. Native graphics, so that
 * the window draws into a bitmap; run it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        // The class named in the intent is loaded reflectively and built with setup(), which runs
        // create, start and resume. Any permission request made while starting is therefore
        // already recorded when the shadow is queried.
        Activity top = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // the permission dialog, answered "allow"
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(top).getLastRequestedPermission();
        System.out.println("asks for: " + Arrays.toString(request.requestedPermissions));
        Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
        // One PERMISSION_GRANTED result per requested name, so the results array has the same
        // length as the request.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // Read after the grant is delivered, so it picks up the activity the granted result led
        // to.
        Intent next = Shadows.shadowOf(top).getNextStartedActivity();
        System.out.println("opens: " + next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs the work posted to the main thread during setup, so the printed texts and the
        // drawing reflect it.
        ShadowLooper.idleMainLooper();

        View window = main.getWindow().getDecorView();
        System.out.println("screen texts:");
        printTexts(window);
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target folder must already exist
        // or opening the stream fails.
        File png = new File("target", "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window " + window.getWidth() + "x" + window.getHeight() + " written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // a closed drawer is shown but lies off the window
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Only non-empty TextView texts are printed, in depth-first order of the view tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
