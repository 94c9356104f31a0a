/*
 * Robolectric drives the app's start-up: Host.launch goes through the splash and lands on
 * HomeFragment in MainActivity. A denied storage grant makes the screen start Dexter's permission
 * activity, and refusing there shows an alert whose buttons either finish the screen or open the
 * app's details settings. The last test taps each Home control and checks which screen or intent
 * it opens, then exits through Home's back dialog. The helpers denied and tap share the act field,
 * so the activity inspected after a tap is always the one the last denied call built.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.video.convert.ExportFragment;
import app.video.convert.HomeFragment;
import app.video.convert.SettingsFragment;
import app.video.convert.SpeedFragment;
import app.video.convert.VideoChooserFragment;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.activity.SplashScreen;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import amazigh.lockscreen.zipper.R;

/** The start, the storage permissions, and Home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Both storage permissions are denied and granted together, and the result array passed to
     * Dexter holds one entry per name, so the two must stay the same length.
     */
    private static final String[] PERMS = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    @Test
    public void splashOpensMainActivityWithHome() throws Exception {
        Host host = new Host(RuntimeEnvironment.getApplication());
        // launch runs the splash-to-main start itself, so Home must already be the shown fragment
        // without any tap.
        MainActivity main = host.launch();
        assertTrue(Host.shown(main) instanceof HomeFragment);
    }

    /**
     * Set by denied to the activity it built, so callers can check that exact instance for
     * isFinishing after a button tap.
     */
    private Activity act;

    private static void tap(AlertDialog d, int button) {
        // Host.idle after the click lets whatever the button's listener queued run before the
        // caller asserts.
        d.getButton(button).performClick();
        Host.idle();
    }

    /** Starts the activity with the permissions denied, denies Dexter's prompt; returns the dialog shown. */
    private AlertDialog denied(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Denying before the activity is built makes its permission check fail, so it starts
        // Dexter's activity, which the next step takes from the application's started-activity
        // queue.
        shadowOf(app).denyPermissions(PERMS);
        act = Robolectric.buildActivity(type).setup().get();
        // Dexter's prompt is its own activity, built here from the exact Intent the screen started
        // so it carries the request.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Emptying the queue means later next-started checks see only what the dialog's buttons
        // start; deniedPermissions expects null after cancel.
        shadowOf(app).clearNextStartedActivities();
        // -1 is PackageManager.PERMISSION_DENIED for both names, standing in for the user refusing
        // the system prompt.
        dexter.onRequestPermissionsResult(42, PERMS, new int[]{-1, -1});
        Host.idle();
        // The latest dialog must be the denial alert; the cast fails if it is not an androidx
        // AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void deniedPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // First pass on SplashScreen: cancel must finish the splash and start nothing.
        AlertDialog d = denied(SplashScreen.class);
        tap(d, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(act.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        d = denied(SplashScreen.class);
        // Kept in splash because act is replaced by the next denied call.
        Activity splash = act;
        tap(d, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the details page for a result, so the splash gets control back
        // when the user returns.
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // Back from the details page with the permissions now granted: checked again, MainActivity opens.
        shadowOf(app).grantPermissions(PERMS);
        // Delivering the result makes the splash check again; with the grant now in place it
        // starts MainActivity and finishes itself.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Host.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // AbsActivity: DialogUtils' confirm dialog; its cancel finishes MainActivity.
        d = denied(MainActivity.class);
        tap(d, AlertDialog.BUTTON_NEGATIVE);
        // act is now the MainActivity built by the third denied call.
        assertTrue(act.isFinishing());
    }

    /** Taps a view of Home, returns the screen it opened, and goes back to Home. */
    private static Fragment open(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Captured before going back, because the back press pops this screen and shown returns
        // Home again.
        Fragment f = Host.shown(main);
        // Returning each time means every button is tapped from Home, so one screen's state can't
        // affect the next.
        main.onBackPressed();
        assertTrue(Host.shown(main) instanceof HomeFragment);
        return f;
    }

    @Test
    public void homeOpensEachScreenAndBackOffersExit() throws Exception {
        MainActivity main = new Host(RuntimeEnvironment.getApplication()).launch();
        // These three buttons all open SpeedFragment and differ only in the integer under
        // "actrion": editor 0, speed 1, mp3 convert 2, the order of this array.
        int[] modes = {R.id.iv_video_editor, R.id.iv_speed, R.id.iv_mp3_convert};
        for (int mode = 0; mode < 3; mode++) {
            Fragment f = open(main, modes[mode]);
            assertTrue(f instanceof SpeedFragment);
            assertEquals(mode, f.requireArguments().getInt("actrion"));
        }
        assertTrue(open(main, R.id.iv_my_studio) instanceof ExportFragment);
        assertTrue(open(main, R.id.iv_merger) instanceof VideoChooserFragment);
        assertTrue(open(main, R.id.item_setting) instanceof SettingsFragment);
        // More apps leaves through an ACTION_VIEW intent instead of a fragment, so it's checked on
        // MainActivity's started-activity queue.
        main.findViewById(R.id.iv_more_app).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        // Back on Home doesn't finish at once; it shows an exit dialog, and its tv_exit view is
        // what finishes MainActivity.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.tv_exit).performClick();
        assertTrue(main.isFinishing());
    }
}
