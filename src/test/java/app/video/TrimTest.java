/*
 * Drives the trim and GIF screens. open makes one clip of the given length and size, goes through
 * a Home button and SpeedFragment to TrimVideoFragment, and keeps that screen's root view in trim
 * for the helpers. drag moves a timeline handle by fractions of its usable width, and action taps
 * the main button and returns the dialog it opened. After Host.runService the saved file under
 * BsVideoEditor is probed and My Studio checked. The refusal tests assert the toast and that no
 * service was started.
 */
package app.video;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.video.convert.BaseFragment;
import app.video.convert.ExportFragment;
import app.video.convert.HomeFragment;
import app.video.convert.SpeedFragment;
import app.video.convert.TrimVideoFragment;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import amazigh.lockscreen.zipper.R;

/** Trim a video and make a GIF, from Home through TrimVideoFragment and ConvertService. */
@RunWith(RobolectricTestRunner.class)
public class TrimTest {
    private Host host;
    private MainActivity main;
    /**
     * Root view of the trim screen; the helpers find the timeline, button and tabs in it.
     */
    private View trim;

    /** Home button -> SpeedFragment -> tap the clip -> TrimVideoFragment's view. */
    private void open(int button, int seconds, String size) throws Exception {
        host = new Host(RuntimeEnvironment.getApplication());
        host.video("clip.mp4", seconds, size, false);
        main = host.launch();
        main.findViewById(button).performClick();
        Fragment speed = Host.shown(main);
        assertTrue(speed instanceof SpeedFragment);
        // Tapping the first clip opens TrimVideoFragment, whose view becomes the shown fragment's.
        row(speed.getView().findViewById(R.id.rv_video)).performClick();
        trim = Host.shown(main).getView();
    }

    private static View row(RecyclerView rv) {
        rv.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(1000, EXACTLY));
        rv.layout(0, 0, 1000, 1000);
        // Returns the row at position 0 after layout; with no row there the holder is null and the
        // caller fails.
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    /** A finger takes the handle at fraction from and drops it at fraction to. */
    private void drag(float from, float to) {
        View tl = trim.findViewById(R.id.video_timeline);
        // h is 12 dp and w is the width left after it, with positions offset by h / 2; for a
        // 1000-pixel timeline at density 1, fraction 0.25 lands at 6 + 0.25 × 988 = 253.
        float h = 12 * tl.getResources().getDisplayMetrics().density, w = tl.getWidth() - h;
        // Fails fast if the timeline was not laid out or is too narrow for the fractions to mean
        // distinct positions.
        assertTrue(w > 100);
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN is 0, so the press lands at from while the move and release land at to.
            tl.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, h / 2 + (a == 0 ? from : to) * w, 5, 0));
        }
        Host.idle();
    }

    private TextView button() {
        return trim.findViewById(R.id.tv_trim);
    }

    /** Taps the action button; returns the dialog it opened. */
    private Dialog action() {
        button().performClick();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private void assertToast(int res) {
        assertEquals(main.getString(res), ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion can't match a stale toast.
        ShadowToast.reset();
    }

    private static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "BsVideoEditor/" + name);
    }

    private static double length(File f) throws Exception {
        return Double.parseDouble(Host.probe(f, "format=duration"));
    }

    /** My Studio is shown on the tab and lists the saved file first. */
    private void assertStudio(int tab, String name) {
        Fragment f = Host.shown(main);
        assertTrue(f instanceof ExportFragment);
        assertEquals(tab, ((TabLayout) f.getView().findViewById(R.id.tab_layout)).getSelectedTabPosition());
        RecyclerView rv = f.getView().findViewById(R.id.rv_studio);
        assertEquals(name, ((TextView) row(rv).findViewById(R.id.tv_name)).getText().toString());
    }

    /** A trim screen given no video in its arguments goes back to Home. */
    @Test
    public void trimWithoutAVideoGoesBack() throws Exception {
        host = new Host(RuntimeEnvironment.getApplication());
        main = host.launch();
        Bundle data = new Bundle();
        data.putString("video_resolution", "160x120");
        ((BaseFragment) Host.shown(main)).addFragment(TrimVideoFragment.newInstance(data), R.id.view_container);
        assertTrue(Host.shown(main) instanceof HomeFragment);
    }

    @Test
    public void trimFastCopiesTheRangeAndOpensMyStudio() throws Exception {
        open(R.id.iv_video_editor, 4, "480x360");
        assertEquals("Trim video", button().getText().toString());
        // On the 4 s clip the start handle goes to 1 s and then the end handle to 3 s.
        drag(0, .25f);
        drag(1, .75f);
        // The preview plays inside the handles: reaching 3 s pauses and rewinds to 1 s.
        trim.findViewById(R.id.iv_play).performClick();
        BetterVideoPlayer player = trim.findViewById(R.id.bvp);
        // After 1 s of looper time the preview still plays; after 3 s in all it has reached the
        // end handle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(player.isPlaying());
        assertEquals(1000, player.getCurrentPosition());

        Dialog d = action();
        String name = text(d, R.id.edt_file_name);
        // The default name is VC_, eight digits, an underscore and six digits.
        assertTrue(name, name.matches("VC_\\d{8}_\\d{6}"));
        // Fast convert copies the range, so the 480x360 size is kept and the length is the 2 s
        // between handles.
        d.findViewById(R.id.view_fast_convert).performClick();
        d.findViewById(R.id.tv_ok).performClick();
        host.runService();
        // MainActivity's progress dialog opened, and closed when the service finished.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(p -> p.findViewById(R.id.tv_percent) != null && !p.isShowing()));
        File out = saved(name + ".mp4");
        assertEquals(2.0, length(out), 0.1);
        assertEquals("480\n360", Host.probe(out, "stream=width,height"));
        assertStudio(0, name);
    }

    @Test
    public void trimSlowReencodesAtTheSpinnerSize() throws Exception {
        open(R.id.iv_video_editor, 4, "480x360");
        // Only the end handle moves, to 2 s of 4.
        drag(1, .5f);
        Dialog d = action();
        d.findViewById(R.id.view_slow_convert).performClick();
        Spinner spinner = d.findViewById(R.id.spinner);
        // Position 1 of the size spinner is 320x240; slow convert re-encodes to the chosen size.
        assertEquals("320x240", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        Host.idle();
        ((TextView) d.findViewById(R.id.edt_file_name)).setText("small");
        d.findViewById(R.id.tv_ok).performClick();
        host.runService();
        File out = saved("small.mp4");
        assertEquals("320\n240", Host.probe(out, "stream=width,height"));
        assertEquals(2.0, length(out), 0.1);
    }

    @Test
    public void trimRefusesShortRangesAndBadNames() throws Exception {
        open(R.id.iv_video_editor, 4, "160x120");
        // 0.1 of 4 s is 0.4 s, below the trim minimum, so time_fail.
        drag(1, .1f);
        button().performClick();
        assertToast(R.string.time_fail);
        // The GIF tab turns the button into "Convert to GIF", with the GIF limits.
        TabLayout tabs = trim.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        assertEquals("Convert to GIF", button().getText().toString());
        button().performClick();
        // The same 0.4 s range is refused on the GIF tab too, with not_convert_to_gif.
        assertToast(R.string.not_convert_to_gif);
        tabs.getTabAt(0).select();
        // The end handle, left at 0.1, goes back to the end, restoring the full 4 s.
        drag(.1f, 1);
        // Pre-creating taken.mp4 in the save folder makes the third name collide.
        assertTrue(saved("").mkdirs() && saved("taken.mp4").createNewFile());
        Dialog d = action();
        TextView input = d.findViewById(R.id.edt_file_name);
        // A blank name, one with a colon, and one that already exists; each gets its own toast and
        // the dialog stays for the next try.
        String[] names = {" ", "a:b", "taken"};
        int[] messages = {R.string.name_file_can_not_empty, R.string.name_file_can_not_contain_character, R.string.name_file_exist};
        for (int i = 0; i < 3; i++) {
            input.setText(names[i]);
            d.findViewById(R.id.tv_ok).performClick();
            assertToast(messages[i]);
        }
        // None of the refusals started ConvertService.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void gifButtonMakesAGifAndRefusesOver20OrUnder1Seconds() throws Exception {
        // A 22 s clip: the full range is over the 20 s GIF limit.
        open(R.id.iv_speed, 22, "64x48");
        assertEquals("Convert to GIF", button().getText().toString());
        button().performClick();
        assertToast(R.string.not_convert_to_gif);
        // 0.02 of 22 s is 0.44 s, under 1 s, so it is refused too.
        drag(1, .02f);
        button().performClick();
        assertToast(R.string.not_convert_to_gif);
        assertNull(shadowOf(host.app).getNextStartedService());

        // The press at 0.02 takes the end handle left there and moves it to 4 s, giving a 0–4 s
        // range.
        drag(.02f, 4 / 22f);
        Dialog d = action();
        String name = text(d, R.id.edt_save_name);
        assertTrue(name, name.startsWith("GIF_"));
        d.findViewById(R.id.btn_save_ok).performClick();
        host.runService();
        File out = saved(name + ".gif");
        assertEquals("gif", Host.probe(out, "stream=codec_name"));
        // The GIF must last the 4 s range within 0.3 s, and My Studio opens on the GIF tab,
        // position 2, with this name first.
        assertEquals(4.0, length(out), 0.3);
        assertStudio(2, name);
    }
}
