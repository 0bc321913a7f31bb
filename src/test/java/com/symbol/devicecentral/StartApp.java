/*
 * Launches the app's launcher activity through Robolectric's full setup while a temporary
 * SecurityManager turns System.exit into an ExitCalled exception. It then prints the captured log,
 * the visible view tree and a PNG of the decor view. The previous SecurityManager is restored in
 * finally, so only exits during setup are caught.
 */
package com.symbol.devicecentral;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the app as its host does, under Robolectric. The host creates
 * App, then the launcher activity of the manifest; once it is up this prints the visible view tree
 * and writes target/screen.png. Where the app ends the process
 * (System.exit), that is reported with the app's own log lines instead of killing the JVM.
 * Not part of the test run: started with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Unchecked, so it leaves checkExit and Runtime.exit before the JVM halts, then passes through
     * the lifecycle code carrying the status.
     */
    static class ExitCalled extends SecurityException {
        final int status;
        ExitCalled(int status) { this.status = status; }
    }

    @Test
    @SuppressWarnings("removal")
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Needs a launcher activity in the manifest: without one the intent is null and the next
        // statement fails with a NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Starting " + cls.getName());
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new ExitCalled(status); }
        });
        Activity activity;
        try {
            // setup() runs create, start, postCreate, resume and visible, so an exit in any of
            // those callbacks lands in the catch.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof ExitCalled)) cause = cause.getCause();
            if (cause == null) throw e;
            System.out.println("The app ended the process with System.exit(" + ((ExitCalled) cause).status
                    + ") while starting " + cls.getSimpleName() + ". Its log:");
            printLog();
            return;
        } finally {
            System.setSecurityManager(previous);
        }
        printLog();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + cls.getSimpleName() + ":");
        print(root, "  ");
        // createBitmap rejects a zero size, so an unmeasured 0x0 decor view gives a 1x1 bitmap
        // instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or the
        // stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    private static void printLog() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Hides Robolectric's own entries and ActivityThread entries so only the app's lines
            // show.
            if (!item.tag.startsWith("Robolectric") && !item.tag.equals("ActivityThread")) {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
    }

    private static void print(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Only IDs above 0x7f000000, the app package's resource range, are named; framework IDs
        // (package 0x01) and small generated IDs print without a name.
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
