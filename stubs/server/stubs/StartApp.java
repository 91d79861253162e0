package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: plays the host's part for the app. Runs the stand-in backend, then the launcher
 * activity from the manifest under Robolectric, lets the splash hand over to LoginActivity, and
 * prints what the screen shows and writes a screenshot. With a login and password as arguments it
 * also logs in through the login screen. No test itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // The test below runs in Robolectric's own class loader: the arguments reach it as properties.
        if (args.length == 2) {
            System.setProperty("start.login", args[0]);
            System.setProperty("start.password", args[1]);
        }
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Started inside Robolectric, whose TLS provider the server then uses.
        Backend.start();
        Activity screen = launch();
        if (!System.getProperty("start.login", "").isEmpty()) {
            screen = logIn(screen, System.getProperty("start.login"), System.getProperty("start.password"));
        }
        System.out.println(describe(screen));
        screenshot(screen, "target/start.png");
        System.out.println("Screenshot: target/start.png");
    }

    /** Starts the launcher activity and returns the activity the splash hands over to. */
    public static Activity launch() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launcher);
        idle(3);
        return next(splash);
    }

    /** Fills the login screen, presses loginbutton and waits for the stand-in's answers. */
    public static Activity logIn(Activity login, String name, String password) {
        ((EditText) find(login, "loginInput2")).setText(name);
        ((EditText) find(login, "passwordInput2")).setText(password);
        find(login, "loginbutton").performClick();
        idle(4);
        return login;
    }

    /** Lets the main looper run for the given seconds of app time, in steps that leave the network threads time too. */
    public static void idle(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity that the given one started, now running. */
    public static Activity next(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        return started == null ? from : start(started);
    }

    /** The screen (fragment) shown in the app's container fragmentview. */
    public static Object screen(Activity activity) {
        int id = activity.getResources().getIdentifier("fragmentview", "id", activity.getPackageName());
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(id);
    }

    public static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    /** Visible texts, fields and buttons, one a line. */
    public static String describe(Activity activity) {
        Object screen = activity instanceof androidx.fragment.app.FragmentActivity ? screen(activity) : null;
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName())
                .append(screen == null ? "" : " / " + screen.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(view instanceof EditText ? "field " : view.isClickable() ? "button " : "text ")
                    .append(id).append(": ").append(text.getText())
                    .append(text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : "")
                    .append('\n');
        } else if (view.hasOnClickListeners() && !id.isEmpty()) {
            out.append("button ").append(id).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
