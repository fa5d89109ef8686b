import android.app.Application;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.appcleaner.applock.msg_style.LauncherActivity;
import com.heytap.nearx.cloudconfig.CloudConfigCtrl;
import com.heytap.nearx.cloudconfig.anotation.FieldIndex;
import com.heytap.nearx.cloudconfig.annotation.CountryCode;
import com.heytap.nearx.cloudconfig.bean.ConfigManifest;
import com.heytap.nearx.cloudconfig.convert.NoOpStateListener;
import com.heytap.nearx.cloudconfig.observable.Observable;

import configserver.ConfigServer;
import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the stand-in config server on a folder with one config of each type, at the port of the
 * launcher's cloudconfig_url setting, starts the launcher, and then plays the game's part: update,
 * query, observe, bump a version, ask for an unknown config, and query offline from a second
 * controller.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigExample {

    /** A row of the database config. */
    public static class Level {
        /**
         * Indexes 1 to 3 line up with columns data1 to data3, where writeDb puts name, country and
         * coins.
         */
        @FieldIndex(index = 1) public String name;
        @FieldIndex(index = 2) public String country;
        @FieldIndex(index = 3) public int coins;

        @Override public String toString() { return name + "/" + country + "/" + coins; }
    }

    public interface LevelService {
        List<Level> all();
        /**
         * The query below passes "in" while the rows hold "IN", so the printout shows how the
         * country match treats case.
         */
        List<Level> byCountry(@CountryCode(fieldName = "country") String country);
    }

    public interface TextService { File text(); }

    public interface PackService { ConfigManifest manifest(); }

    public interface LevelWatch { Observable<List<Level>> levels(); }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server's port is taken from the launcher's own meta-data setting, so the launcher's
        // controller reaches this server without any change.
        String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("cloudconfig_url");
        File folder = Files.createTempDirectory("configs").toFile();
        // Files are named id@version. Version 2 files are added later to bump the configs.
        writeDb(new File(folder, "levels@1.db"), "alpha", "CN", "10", "beta", "IN", "20");
        Files.write(new File(folder, "notice@1.txt").toPath(), "Welcome, version 1".getBytes(StandardCharsets.UTF_8));
        writeZip(new File(folder, "skins@1.zip"));
        // Uri.getPort() returns -1 when the setting's URL names no port.
        ConfigServer server = new ConfigServer(folder, Uri.parse(url).getPort());
        System.out.println("server on 127.0.0.1:" + server.getPort() + " serving " + server.configs().keySet());

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        CloudConfigCtrl ctrl = launcher.getCloudConfigCtrl();
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        ctrl.addStateListener(new NoOpStateListener() {
            @Override public void onConfigUpdated(int type, String id, int version, String path) {
                events.add("updated " + id + " v" + version + " (type " + type + ") -> " + path);
            }
            @Override public void onConfigLoadFailed(int type, String id, int step, Throwable error) {
                events.add("load failed " + id + " step " + step);
            }
        });
        // Two services share the "levels" config, and the numbers 1 to 3 give one registration per
        // config type.
        ctrl.registerService(LevelService.class, "levels", 1);
        ctrl.registerService(LevelWatch.class, "levels", 1);
        ctrl.registerService(TextService.class, "notice", 2);
        ctrl.registerService(PackService.class, "skins", 3);

        System.out.println("J1 check for updates: " + ctrl.checkUpdate(Arrays.asList("levels", "notice", "skins")));
        // Three updates are expected, one per config. A poll that waits 10 s with no event prints
        // "J1 null" instead of failing.
        for (int i = 0; i < 3; i++) System.out.println("J1 " + events.poll(10, TimeUnit.SECONDS));
        // get(0) throws if the server saw no request at all.
        System.out.println("J1 server saw " + server.getRequests().size() + " request(s), items " + server.getRequests().get(0).getItems());

        LevelService levels = ctrl.create(LevelService.class);
        System.out.println("J3 all levels: " + levels.all());
        System.out.println("J3 levels of country \"in\": " + levels.byCountry("in"));
        File text = ctrl.create(TextService.class).text();
        System.out.println("J3 file config: " + text.getName() + " = \"" + new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8) + "\"");
        ConfigManifest manifest = ctrl.create(PackService.class).manifest();
        System.out.println("J3 manifest: success=" + manifest.isSuccess() + " resources=" + manifest.getResources());

        LinkedBlockingQueue<List<Level>> deliveries = new LinkedBlockingQueue<>();
        // The subscriber is a Kotlin function type called from Java, so it has to return
        // Unit.INSTANCE.
        ctrl.create(LevelWatch.class).levels().subscribe(list -> { deliveries.add(list); return Unit.INSTANCE; });
        System.out.println("J4 first delivery: " + deliveries.poll(10, TimeUnit.SECONDS));
        LinkedBlockingQueue<File> files = new LinkedBlockingQueue<>();
        ctrl.fileService().observeFile("notice", f -> { files.add(f); return Unit.INSTANCE; });
        System.out.println("J5 file observed: " + name(files.poll(10, TimeUnit.SECONDS)));

        // Version 2 of levels adds a third row, gamma. The delivery loop below uses the row count
        // to tell version 2 from version 1.
        writeDb(new File(folder, "levels@2.db"), "alpha", "CN", "10", "beta", "IN", "20", "gamma", "IN", "30");
        Files.write(new File(folder, "notice@2.txt").toPath(), "Welcome, version 2".getBytes(StandardCharsets.UTF_8));
        System.out.println("bumped levels and notice to version 2 in " + folder.getName());
        // Cleared so only the bump's outcomes are printed.
        events.clear();
        ctrl.checkUpdate(Arrays.asList("levels", "notice"));
        for (int i = 0; i < 2; i++) System.out.println("J1 " + events.poll(10, TimeUnit.SECONDS));
        List<Level> second = deliveries.poll(10, TimeUnit.SECONDS);
        while (second != null && second.size() < 3) second = deliveries.poll(10, TimeUnit.SECONDS);
        System.out.println("J4 second delivery: " + second);
        File changed = files.poll(10, TimeUnit.SECONDS);
        System.out.println("J5 file observed again: " + name(changed) + " = \""
                + (changed == null ? "" : new String(Files.readAllBytes(changed.toPath()), StandardCharsets.UTF_8)) + "\"");

        events.clear();
        ctrl.checkUpdate(Arrays.asList("no_such_config"));
        System.out.println("J1 unknown config: " + events.poll(10, TimeUnit.SECONDS));

        // The server is closed before the second controller starts, so that controller can answer
        // only from what the first one stored.
        server.close();
        CloudConfigCtrl offline = new CloudConfigCtrl(app, url);
        offline.registerService(LevelService.class, "levels", 1);
        System.out.println("J2 second controller, server stopped: trace " + offline.configTrace("levels").describe(false));
        System.out.println("J2 all levels from the local store: " + offline.create(LevelService.class).all());
        System.out.println("J2 levels of country \"cn\": " + offline.create(LevelService.class).byCountry("cn"));
    }

    private static String name(File f) { return f == null ? "none" : f.getName(); }

    /** An SQLite file with table CoreEntity(data1..data20), rows given as (name, country, coins). */
    private static void writeDb(File file, String... rows) {
        StringBuilder columns = new StringBuilder();
        // Builds "data1 TEXT, data2 TEXT, ..., data20 TEXT".
        for (int i = 1; i <= 20; i++) columns.append(i == 1 ? "" : ", ").append("data").append(i).append(" TEXT");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE CoreEntity (" + columns + ")");
        // Rows come in threes. An argument count that is not a multiple of 3 throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < rows.length; i += 3) {
            db.execSQL("INSERT INTO CoreEntity (data1, data2, data3) VALUES (?, ?, ?)", new Object[]{rows[i], rows[i + 1], rows[i + 2]});
        }
        db.close();
    }

    /** A zip with a TapManifest naming one resource, and that resource. */
    private static void writeZip(File file) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The manifest goes first and names the resource "red_skin", which is stored as
            // red_skin.png. Each putNextEntry closes the entry before it.
            zip.putNextEntry(new ZipEntry("TapManifest"));
            zip.write("{\"configId\":\"skins\",\"configVersion\":1,\"resources\":[{\"name\":\"red_skin\"}]}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("red_skin.png"));
            zip.write(new byte[]{1, 2, 3});
            zip.closeEntry();
        }
    }
}
