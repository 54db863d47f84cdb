/*
 * Launches the app through its launch intent and lets the started services and the main looper run
 * for a while. It then prints the title, display, list rows, all visible texts, any showing dialog
 * and the latest toast. Finally it renders the window, with the dialog centred on top, to a PNG
 * file.
 */
package com.pritetec.cipclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (mvn test -Dtest=StartCip): with the stand-in CIP server that CipTestSupport
 * starts, it launches the app as Android's launcher would, runs the services that the app starts,
 * then prints what the screen shows and writes it to target/maincip.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCip extends CipTestSupport {

    @Test
    public void start() throws Exception {
        // The activity comes from the package's launch intent, so it is whatever the manifest
        // declares as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // About 200 rounds of roughly 10 ms give services and server calls some two seconds; a
        // service started in one round runs in the next.
        for (int i = 0; i < 200; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println("== " + activity.getTitle());
        // The launched activity is expected to hold MainCip's views; the lookups below would fail
        // otherwise.
        System.out.println("display: " + ((TextView) activity.findViewById(R.id.display)).getText());
        ListView list = activity.findViewById(R.id.listArgomenti);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("row: " + texts(list.getAdapter().getView(i, null, list)));
        }
        System.out.println("views: " + texts(activity.findViewById(R.id.btnPostOnFB).getRootView()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing is printed and drawn.
        boolean dialogShown = dialog != null && dialog.isShowing();
        if (dialogShown) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        View decor = activity.getWindow().getDecorView();
        // The class runs in NATIVE graphics mode, so drawing the decor view fills the bitmap with
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialogShown) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog lives in its own window, so it is drawn separately, shifted until its
            // centre matches the screen's.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // FileOutputStream does not create the target directory, so the directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/maincip.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/maincip.png");
    }

    /**
     * Walks the view tree depth first: a TextView (buttons included) contributes its text plus a
     * space, and a ViewGroup contributes its children's texts in child order.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
