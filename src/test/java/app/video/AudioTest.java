/*
 * Robolectric tests that drive the video-to-audio flow through the real UI. open() builds a Host,
 * launches the app, taps the to-audio entry and the first clip in the list. Tests then pick format
 * and bitrate from popup menus, drag timeline handles and save. save() confirms the default name,
 * keeps the ffmpeg command the app handed to ConvertService, runs that service with the machine's
 * ffmpeg, and checks My Studio and the one output file, which ffprobe then inspects. open() sets
 * host and main and save() sets command, so each test opens before it saves.
 */
package app.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import amazigh.lockscreen.zipper.R;
import app.video.convert.ExportFragment;
import app.video.convert.VideoToMp3Fragment;

/** Video to audio: Home -> to-audio -> a clip -> VideoToMp3Fragment -> save -> ConvertService. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private Host host;
    private MainActivity main;
    /**
     * The service's command arguments, set by save(); null until a save runs.
     */
    private List<String> command;

    /** MP3 of the range 1 s..4 s of a 4 s clip (left handle dragged to a quarter). */
    @Test
    public void mp3OfChosenRange() throws Exception {
        VideoToMp3Fragment f = open();
        f.getView().findViewById(R.id.view_format).performClick();
        // Lets the popup appear before pickPopupItem searches the windows.
        Host.idle();
        pickPopupItem(R.id.item_mp3);
        assertEquals("MP3", ((TextView) f.getView().findViewById(R.id.tv_show_format)).getText().toString());
        // From 0 the left handle is nearer and moves to a quarter: 1000 ms of a 4000 ms clip,
        // leaving 3 s.
        drag(f, 0f, 0.25f);
        File out = save(f);
        assertTrue(out.getName().endsWith(".mp3"));
        assertEquals("mp3", Host.probe(out, "stream=codec_name"));
        // Allows 0.3 s either way around the expected length.
        assertEquals(3.0, Double.parseDouble(Host.probe(out, "format=duration")), 0.3);
    }

    /** An MP4 starts in "AAC (fast)": the audio stream copied, whole length. */
    @Test
    public void fastAacCopy() throws Exception {
        File out = save(open());
        assertTrue(out.getName().endsWith(".aac"));
        assertEquals("aac", Host.probe(out, "stream=codec_name"));
        assertEquals(4.0, Double.parseDouble(Host.probe(out, "format=duration")), 0.3);
    }

    /** An AVI taken to M4A after MP3 at 320 kbps: AAC audio alone, at the 128 kbps the label shows. */
    @Test
    public void m4aFromAviKeepsItsFormatAndBitrate() throws Exception {
        VideoToMp3Fragment f = open("clip.avi");
        f.getView().findViewById(R.id.view_bitrate).performClick();
        pickPopupItem(R.id.item_320);
        f.getView().findViewById(R.id.view_format).performClick();
        pickPopupItem(R.id.item_m4a);
        assertEquals("128kbps", ((TextView) f.getView().findViewById(R.id.tv_show_bitrate)).getText().toString());
        File out = save(f);
        assertTrue(out.getName().endsWith(".m4a"));
        assertEquals("aac", Host.probe(out, "stream=codec_name"));
        // The value after -b:a must be 128k, though 320 was picked before switching to M4A.
        assertEquals("128k", command.get(command.indexOf("-b:a") + 1));
    }

    /** A range under one second, an empty name and a refused character: a message each, no service. */
    @Test
    public void refusals() throws Exception {
        VideoToMp3Fragment f = open();
        // A touch at the right end takes the right handle and moves it to 0.1, a range of 0..400
        // ms, under one second.
        drag(f, 1f, 0.1f);
        assertEquals(f.getString(R.string.time_video_failed), ShadowToast.getTextOfLatestToast());
        Dialog before = ShadowDialog.getLatestDialog();
        menu(f).performIdentifierAction(R.id.item_save, 0);
        Host.idle();
        assertEquals(f.getString(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        // The same latest dialog means saving opened no name dialog.
        assertSame(before, ShadowDialog.getLatestDialog());

        // At 0.1 the right handle is nearer (distance 0), so it goes back to the end and the range
        // is 0..4000 ms again.
        drag(f, 0.1f, 1f);
        menu(f).performIdentifierAction(R.id.item_save, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText name = d.findViewById(R.id.edt_save_name);
        name.setText("  ");
        d.findViewById(R.id.btn_save_ok).performClick();
        assertEquals(f.getString(R.string.name_file_can_not_empty), ShadowToast.getTextOfLatestToast());
        name.setText("a/b");
        d.findViewById(R.id.btn_save_ok).performClick();
        assertEquals(f.getString(R.string.name_file_can_not_contain_character), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // After both refusals no service start was queued.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    private VideoToMp3Fragment open() throws Exception {
        return open("clip.mp4");
    }

    private VideoToMp3Fragment open(String clip) throws Exception {
        host = new Host(RuntimeEnvironment.getApplication());
        host.video(clip, 4, "160x120", true);
        main = host.launch();
        main.findViewById(R.id.iv_mp3_convert).performClick();
        RecyclerView list = Host.shown(main).getView().findViewById(R.id.rv_video);
        // Lays out the list so a view holder for position 0 exists to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return (VideoToMp3Fragment) Host.shown(main);
    }

    private static android.view.Menu menu(VideoToMp3Fragment f) {
        return ((Toolbar) f.getView().findViewById(R.id.toolbar)).getMenu();
    }

    /** Drags a timeline handle from one place (fraction of the bar) to another. */
    private static void drag(VideoToMp3Fragment f, float from, float to) {
        View t = f.getView().findViewById(R.id.video_timeline);
        // The same 12 dp handle width as VideoTimelineView, so the bar is about 1000 px wide.
        float hw = 12 * t.getResources().getDisplayMetrics().density;
        int w = Math.round(1000 + hw);
        t.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        t.layout(0, 0, w, 48);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {from, to, to};
        for (int i = 0; i < 3; i++) {
            // x = hw/2 + fraction * (width - hw), the inverse of the view's mapping, so each
            // fraction lands on that handle place; y is inside the 48 px height.
            t.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], hw / 2 + xs[i] * (t.getWidth() - hw), 10, 0));
        }
        Host.idle();
    }

    /** Taps the item with this id in the popup menu that is showing (its list in the newest window). */
    private static void pickPopupItem(int id) {
        // Reads the root views from WindowManagerGlobal by reflection; the last root is the newest
        // window, where the popup's list sits.
        List<View> roots = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                android.view.WindowManagerGlobal.class, "getInstance"), "mViews");
        ListView list = findList(roots.get(roots.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                // Each item whose id matches is clicked; the loop does not stop after a match.
                list.performItemClick(null, i, 0);
            }
        }
        Host.idle();
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Save with the default AC_ name, run the service; My Studio opens on the audio tab listing it. */
    private File save(VideoToMp3Fragment f) throws Exception {
        menu(f).performIdentifierAction(R.id.item_save, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        String name = ((EditText) d.findViewById(R.id.edt_save_name)).getText().toString();
        assertTrue(name.startsWith("AC_"));
        d.findViewById(R.id.btn_save_ok).performClick();
        // Peeking leaves the intent queued, so runService can still take it.
        command = Arrays.asList(shadowOf(host.app).peekNextStartedService().getStringArrayExtra("extra_command_execute"));
        host.runService();
        ExportFragment studio = (ExportFragment) Host.shown(main);
        // Tab position 1 is where the audio outputs are listed.
        assertEquals(1, ((TabLayout) studio.getView().findViewById(R.id.tab_layout)).getSelectedTabPosition());
        RecyclerView rv = studio.getView().findViewById(R.id.rv_studio);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 1000);
        assertEquals(name, ((TextView) rv.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // The BsVideoEditor folder must hold exactly the new file, named as saved plus an
        // extension.
        File[] files = new File(android.os.Environment.getExternalStorageDirectory(), "BsVideoEditor").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith(name + "."));
        return files[0];
    }
}
