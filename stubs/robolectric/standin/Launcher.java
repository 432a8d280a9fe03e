// Stand-in for the phone's launcher: starts the app the way a launcher does, under Robolectric.
// It builds the manifest's launcher activity (SplashScreen), lets its 2 s pass, builds the activity it
// started, prints that screen's visible texts and saves a picture of it as target/launch-N.png. It launches
// twice, as a user opening the app a second time: the onboarding shows on the first launch only.
// Run it with: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsaza.belvirel.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        for (int launch = 1; launch <= 2; launch++) {
            launch(launch);
        }
    }

    private static void launch(int launch) throws Exception {
        Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends android.app.Activity> cls =
                Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        android.app.Activity screen = Robolectric.buildActivity(cls, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = screen.getWindow().getDecorView();
        System.out.println("Started " + cls.getSimpleName() + "; visible texts:");
        printTexts(root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/launch-" + launch + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launch-" + launch + ".png");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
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
