/*
 * Starts the app under Robolectric in the JVM and records its first screen. The launcher activity
 * is driven through create, start and resume; if the property consent equals confirm, the newest
 * dialog's confirm button is clicked and the main looper is drained. The visible text of the view
 * tree is printed, then the decor view is drawn into a bitmap; a dialog that is still showing is
 * drawn over a dimmed screen, and the image is saved as a PNG file.
 */
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.ew002.activity.MainActivity;
import com.huawei.cmh1c.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part and no more. Robolectric plays Android: it builds the application
 * from the manifest and starts MainActivity as the launcher does. Prints what the screen shows
 * and writes target/screen.png. With -Dconsent=confirm the consent dialog's confirm is pressed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so dialogs shown
        // at launch already exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null when no dialog was shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && "confirm".equals(System.getProperty("consent"))) {
            dialog.findViewById(R.id.confirm_btn).performClick();
            // Runs what the click posted to the main looper before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("== screen: " + activity.getClass().getSimpleName());
        print(screen);
        // The bitmap has the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            System.out.println("== dialog on top: " + dialog.getClass().getSimpleName());
            print(top);
            // The dialog sits at the bottom of the dimmed screen, as its window asks.
            canvas.drawColor(0x99000000);
            // Full screen width, exactly, and at most the screen height, so the dialog's measured
            // height is its content height.
            top.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
            top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            // Shifts the canvas down by the screen height minus the dialog height, so the dialog's
            // bottom edge meets the screen's bottom edge.
            canvas.translate(0, screen.getHeight() - top.getMeasuredHeight());
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/screen.png");
    }

    private static void print(View view) {
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty text views are printed; a disabled one is marked so.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
