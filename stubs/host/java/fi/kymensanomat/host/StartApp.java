// The host's part of a run: starts the stub server, then runs the app in Robolectric from the
// launcher intent (the manifest's Application as TestMaggioApplication installs it: permissions
// granted, the texture size answered; then LaunchActivity), following every
// activity it starts. Each screen is printed (activity and visible texts) and saved as a PNG under
// app/target/screens. Run: mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package fi.kymensanomat.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;

import fi.kymensanomat.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** How long one screen may take to settle or to start the next one. */
    private static final long SCREEN_TIMEOUT_MS = Long.getLong("start.screenTimeoutMs", 15000);
    private static final int MAX_SCREENS = 8;

    /** Before the Application: its config sync must reach this run's server, not another run's on the same port. */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.get();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InAppBillingStandIn.BIND_ACTION).setPackage(InAppBillingStandIn.PACKAGE),
                new ComponentName(InAppBillingStandIn.PACKAGE, "InAppBillingService"), store());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("No launcher activity in the manifest");
        }
        File dir = new File(System.getProperty("start.screens", "target/screens"));
        dir.mkdirs();

        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            ActivityController<? extends Activity> controller = start(intent);
            Activity activity = controller.get();
            Intent next = waitForNextActivity(activity);
            print(screen, activity, dir);
            intent = next;
        }
    }

    /** The store as a device would have it: the stub issues' products for sale, none owned. */
    public static InAppBillingStandIn store() throws Exception {
        List<JSONObject> products = new ArrayList<>();
        for (String[] product : new String[][] {{"fi.kymensanomat.issue2", "inapp", "Issue 2/2026", "2,90 €"},
                {"fi.kymensanomat.issue3", "inapp", "Issue 3/2026", "2,90 €"},
                {"fi.kymensanomat.month", "subs", "Monthly subscription", "9,90 €"}}) {
            products.add(new JSONObject().put("productId", product[0]).put("type", product[1]).put("price", product[3])
                    .put("price_amount_micros", Long.parseLong(product[3].replaceAll("\\D", "")) * 10000)
                    .put("price_currency_code", "EUR").put("title", product[2]).put("description", product[2]));
        }
        return new InAppBillingStandIn(products);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper (background work goes on meanwhile) until the activity starts another or time is up. */
    private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + SCREEN_TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                shadowOf(Looper.getMainLooper()).idle();
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void print(int screen, Activity activity, File dir) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("=== Screen " + screen + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : texts) {
            System.out.println("    " + text);
        }
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    [saved " + png.getPath() + "]");
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
