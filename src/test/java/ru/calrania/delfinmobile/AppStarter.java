package ru.calrania.delfinmobile;

import android.app.Activity;
import android.content.Context;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app under Robolectric as the phone does (App, then the
 * manifest's launcher), after writing the settings the Options screen saves, follows the screens
 * the start opens, saves a PNG of the screen it reaches and prints the texts on it.
 * mvn test -Dtest=AppStarter -Dbaseurl=127.0.0.1 -Dport=8080 -Didterminal=1 [-Dmode=online|offline] [-Dpng=screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor ed = app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        if (System.getProperty("baseurl") != null) ed.putString("baseurl", System.getProperty("baseurl"));
        if (System.getProperty("port") != null) ed.putInt("port", Integer.parseInt(System.getProperty("port")));
        if (System.getProperty("idterminal") != null) ed.putInt("idterminal", Integer.parseInt(System.getProperty("idterminal")));
        if (System.getProperty("mode") != null) ed.putBoolean("OFFLINE_MODE", "offline".equals(System.getProperty("mode")));
        ed.commit();

        // The launcher first, then each screen the start opens in turn.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        for (int i = 0; i < 10 && next != null && next.getComponent() != null; i++) {
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN " + screen.getClass().getSimpleName() + " -> " + png);
        printTexts(root);
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("TEXT " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
