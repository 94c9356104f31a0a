/*
 * Prepares each Robolectric test's device. The constructor clears cached singletons, copies the
 * machine's ffmpeg into the app's files folder and registers FakeMediaProvider under "media". It
 * also grants storage permissions and gives ShadowMediaPlayer real clip durations. video() and
 * audio() make real files with ffmpeg, probe them with ffprobe, and register them with both the
 * shadow metadata retriever and the fake MediaStore. launch() and shown() reach the app's screens,
 * and runService() runs the queued ConvertService start, idling the main looper until the service
 * stops itself.
 */
package app.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import app.video.convert.database.VideoStore;
import app.video.util.Preferences;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.activity.SplashScreen;
import com.dallavan.videoeditorv2.service.ConvertService;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import amazigh.lockscreen.zipper.R;

/**
 * The host's part under Robolectric: Debian's ffmpeg in the app's files folder, real clips made
 * with ffmpeg, MediaStore rows and media metadata for them, and the wait for ffmpeg's AsyncTask.
 */
public final class Host {
    public final Application app;
    public final FakeMediaProvider media;
    public final File dir;

    public Host(Application app) throws Exception {
        this.app = app;
        // Singletons that keep the first test's Context: each test gets its own.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        ReflectionHelpers.setStaticField(VideoStore.class, "instance", null);
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        File ffmpeg = new File(app.getFilesDir(), "ffmpeg");
        // Taken from /usr/bin/ffmpeg, so the test machine needs it installed; the copy is made
        // executable so it can run from the files folder.
        Files.copy(new File("/usr/bin/ffmpeg").toPath(), ffmpeg.toPath());
        ffmpeg.setExecutable(true);
        media = Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        // MediaPlayer durations come from the metadata that register() stored for each path.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationOf(ds), 0));
    }

    private static int durationOf(DataSource ds) {
        String path = ReflectionHelpers.<String>getField(ds, "dataSource").replaceFirst("^file://", "");
        try {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            r.setDataSource(path);
            return Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            // Sources without readable duration metadata get 2000 ms.
            return 2000;
        }
    }

    /** Runs a command on this machine and returns what it printed. */
    public static String run(String... cmd) throws Exception {
        // stderr is merged into the output, so a failure shows everything the command printed.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit becomes an AssertionError carrying the command and its output.
        if (p.waitFor() != 0) throw new AssertionError(String.join(" ", cmd) + "\n" + out);
        return out.trim();
    }

    /** One ffprobe entry, e.g. probe(f, "format=duration") or probe(f, "stream=codec_name"). */
    public static String probe(File f, String entries) throws Exception {
        // nw=1:nk=1 prints only the values, one per line, with no section wrappers or keys.
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", f.getPath());
    }

    /** A test clip (testsrc video, optional sine audio) listed in MediaStore. */
    public File video(String name, int seconds, String size, boolean audio) throws Exception {
        File f = new File(dir, name);
        // A test pattern at 10 frames per second of the given length and size.
        String src = "testsrc=duration=" + seconds + ":size=" + size + ":rate=10";
        if (audio) {
            // -shortest ends the file with the shorter of the two inputs.
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", src, "-f", "lavfi", "-i", "sine=duration=" + seconds,
                    "-c:v", "mpeg4", "-c:a", "aac", "-shortest", f.getPath());
        } else {
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", src, "-c:v", "mpeg4", f.getPath());
        }
        register(f, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        return f;
    }

    /** A test track (sine) listed in MediaStore's audio table. */
    public File audio(String name, int seconds) throws Exception {
        File f = new File(dir, name);
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, f.getPath());
        register(f, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        return f;
    }

    private void register(File f, android.net.Uri table) throws Exception {
        String path = f.getPath();
        // Seconds to rounded ms, e.g. 4.0 becomes 4000.
        long ms = Math.round(Double.parseDouble(probe(f, "format=duration")) * 1000);
        // Width and height print on two lines. A file without video prints nothing, so the split
        // yields one empty string and the size is skipped below.
        String[] size = probe(f, "stream=width,height").split("\\s+");
        boolean hasAudio = probe(f, "stream=codec_type").contains("audio");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        // "yes" when an audio stream exists, otherwise null.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, hasAudio ? "yes" : null);
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, path);
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        // Drops the last extension, e.g. clip.mp4 becomes clip.
        v.put(MediaStore.MediaColumns.TITLE, f.getName().replaceAll("\\.\\w+$", ""));
        v.put(MediaStore.MediaColumns.DURATION, ms);
        // Seconds since the epoch.
        v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (size.length == 2 && !size[0].isEmpty()) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
            v.put(MediaStore.MediaColumns.WIDTH, Integer.parseInt(size[0]));
            v.put(MediaStore.MediaColumns.HEIGHT, Integer.parseInt(size[1]));
        }
        // Inserts through the provider object directly, so the app's queries on the same Uri
        // return it.
        media.insert(table, v);
    }

    /** Idles the main looper until the condition holds (ffmpeg runs on a real AsyncTask thread). */
    public static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            // Fails once the deadline passes while the condition is still false.
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the background thread time between looper idles.
            Thread.sleep(10);
        }
        // One more idle runs callbacks posted by the last step that finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's own start: SplashScreen, then the MainActivity it opens. */
    public MainActivity launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // SplashScreen must start its next activity within one idle.
        if (next == null) throw new AssertionError("SplashScreen opened nothing");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Runs the ConvertService start that the app sent, as the system would, until it stops itself. */
    public ConvertService runService() throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) throw new AssertionError("no service started");
        // Creates the service and delivers the start with flags 0 and start id 1.
        ServiceController<ConvertService> service = Robolectric.buildService(ConvertService.class, intent).create().startCommand(0, 1);
        // Allows up to 60 s for ffmpeg to finish.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 60);
        return service.get();
    }

    public static Fragment shown(MainActivity main) {
        idle();
        // Idles first so pending fragment transactions take effect before reading the container.
        return main.getSupportFragmentManager().findFragmentById(R.id.view_container);
    }
}
