/*
 * Covers the output side: My Studio's three tabs filled from VideoStore rows, and the save folder
 * set in Settings and taken by the next GIF export. ConvertService is also started directly with a
 * command, so the progress dialog can be checked on failure, during progress and on cancel. A new
 * Host is made before each test; main is set by each test's launch and is needed by convert to
 * start the service. list lays a RecyclerView out at 1000 by 1000 so its rows exist before names
 * reads them.
 */
package app.video;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.video.convert.HomeFragment;
import app.video.convert.database.VideoStore;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.service.ConvertService;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import amazigh.lockscreen.zipper.R;

/** My Studio, Settings' save folder, the progress dialog and ConvertService's runs. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    private Host host;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        host = new Host(RuntimeEnvironment.getApplication());
    }

    private static RecyclerView list(Fragment f, int id) {
        RecyclerView rv = f.requireView().findViewById(id);
        // Measuring and laying out makes the adapter bind rows; without it the list has no
        // children to read.
        rv.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(1000, EXACTLY));
        rv.layout(0, 0, 1000, 1000);
        return rv;
    }

    /** The names My Studio lists, top down. */
    private static String names(Fragment studio) {
        RecyclerView rv = list(studio, R.id.rv_studio);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        // Joined by List.toString, so two names read as "[a, b]".
        return names.toString();
    }

    private static TabLayout tabs(Fragment studio) {
        return studio.requireView().findViewById(R.id.tab_layout);
    }

    @Test
    public void myStudioListsEachTabNewestFirst() {
        VideoStore store = VideoStore.getInstance(host.app);
        // Type 0 rows show on the first tab, 1 on the second and 2 on the third; old goes in
        // before new, so newest-first must put new on top.
        store.insert("old", "/o.mp4", 1000, "1", 0, "", "");
        store.insert("new", "/n.mp4", 1000, "1", 0, "", "");
        store.insert("song", "/s.mp3", 1000, "1", 1, "", "");
        store.insert("anim", "/a.gif", 0, "1", 2, "", "");
        // Rows are inserted before launch so My Studio reads them when first shown.
        main = host.launch();
        main.findViewById(R.id.iv_my_studio).performClick();
        Fragment studio = Host.shown(main);
        assertEquals("[new, old]", names(studio));
        tabs(studio).getTabAt(1).select();
        assertEquals("[song]", names(studio));
        tabs(studio).getTabAt(2).select();
        assertEquals("[anim]", names(studio));
    }

    @Test
    public void settingsFolderTakesTheNextSaveAndMyStudioOpensOnItsTab() throws Exception {
        host.video("clip.mp4", 2, "160x120", false);
        main = host.launch();
        main.findViewById(R.id.item_setting).performClick();
        Fragment settings = Host.shown(main);
        TextView folder = settings.requireView().findViewById(R.id.et_save_folder);
        String ext = Environment.getExternalStorageDirectory().getPath();
        assertEquals(ext + "/BsVideoEditor/", folder.getText().toString());
        // Typed without a trailing slash; saving must append one, matching the default's form.
        folder.setText(ext + "/Mine");
        settings.requireView().findViewById(R.id.btn_save_folder).performClick();
        assertEquals(ext + "/Mine/", folder.getText().toString());
        // Back to Home before exporting, so the export uses the folder just saved.
        main.onBackPressed();
        Host.idle();

        // Home -> GIF -> the clip -> Convert to GIF -> OK.
        main.findViewById(R.id.iv_speed).performClick();
        // Home's speed button leads to the clip list; row 0 is the only clip.
        list(Host.shown(main), R.id.rv_video).getChildAt(0).performClick();
        Host.shown(main).requireView().findViewById(R.id.tv_trim).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((TextView) save.findViewById(R.id.edt_save_name)).setText("anim");
        save.findViewById(R.id.btn_save_ok).performClick();
        host.runService();
        // The GIF lands in the new Mine folder, not in BsVideoEditor.
        assertEquals("gif", Host.probe(new File(ext, "Mine/anim.gif"), "stream=codec_name"));
        Fragment studio = Host.shown(main);
        // After a GIF save My Studio opens on its third tab, position 2.
        assertEquals(2, tabs(studio).getSelectedTabPosition());
        assertEquals("[anim]", names(studio));
    }

    /** Starts ConvertService as the screens do, with this command writing out. */
    private ServiceController<ConvertService> convert(File out, int seconds, String... command) {
        // The action and extra keys are the ones ConvertService is started with; type 0 is the
        // type My Studio's first tab and getByType(0) use.
        main.startService(new Intent(main, ConvertService.class).setAction("action_convert")
                .putExtra("extra_command_execute", command).putExtra("extra_video_title", "x")
                .putExtra("extra_new_video_path", out.getPath()).putExtra("extra_type_convert", 0)
                .putExtra("extra_duration_destination_file", seconds));
        // startService only records the intent; building the service from that same intent and
        // calling startCommand with start id 1 is what runs it.
        return Robolectric.buildService(ConvertService.class, shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void progressDialogFollowsTheRunAndItsCancelStopsIt() throws Exception {
        main = host.launch();
        File out = new File(host.dir, "out.mp4");
        // A failing command: the dialog closes, My Studio stays shut.
        ServiceController<ConvertService> run = convert(out, 2, "-i", "missing.mp4", out.getPath());
        // The failed run ends with the service stopping itself; the limit is 20.
        Host.waitUntil(() -> shadowOf(run.get()).isStoppedBySelf(), 20);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(Host.shown(main) instanceof HomeFragment);

        // A 30 s run at real speed: the service posts its percent; cancel kills ffmpeg and deletes the file.
        ServiceController<ConvertService> slow = convert(out, 30, "-re", "-f", "lavfi", "-i", "testsrc=duration=30:size=160x120", "-c:v", "mpeg4", out.getPath());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView percent = dialog.findViewById(R.id.tv_percent);
        // Waits for 1% to 99%, showing a mid-run update reached the dialog.
        Host.waitUntil(() -> percent.getText().toString().matches("[1-9]\\d?%"), 20);
        // The output exists while the run is writing, so its absence later shows cancel deleted
        // it.
        assertTrue(out.exists());
        dialog.findViewById(R.id.tv_cancel).performClick();
        // Cancel sends another start intent; it is delivered by hand, with start id 2, to the same
        // service instance.
        slow.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        Host.waitUntil(() -> !FFmpeg.getInstance(host.app).isFFmpegCommandRunning(), 10);
        assertFalse(dialog.isShowing() || out.exists());
        assertTrue(shadowOf(slow.get()).isStoppedBySelf());
        assertTrue(Host.shown(main) instanceof HomeFragment);
        // Nothing is recorded in VideoStore for the cancelled run.
        assertTrue(VideoStore.getInstance(host.app).getByType(0).isEmpty());
    }
}
