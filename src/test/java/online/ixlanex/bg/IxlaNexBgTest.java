/*
 * Tests IxlaNexBg by calling its methods directly under Robolectric, after creating it the way
 * Godot does from the manifest meta-data. The cases cover plugin registration, downloading an APK
 * and handing it to the installer through a content URI, and minimizing with and without the task
 * moving back. They also cover the install-permission check and settings screen, which files
 * ApkProvider will serve, and the cached hash of the app's own APK. The static plugin and sha
 * helpers are reused by the other tests.
 */
package online.ixlanex.bg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.godotengine.godot.Godot;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorJogo;

@RunWith(RobolectricTestRunner.class)
public class IxlaNexBgTest {

    Activity activity;
    IxlaNexBg plugin;
    ServidorJogo servidor;
    File pasta;

    // Faz a parte do Godot: acha o plugin pelo meta-data do manifesto e o cria com um Godot.
    static IxlaNexBg plugin(Activity a) throws Exception {
        // If the meta-data key is missing, getString gives null and Class.forName fails.
        ApplicationInfo ai = a.getPackageManager()
            .getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA);
        Bundle md = ai.metaData;
        String classe = md.getString("org.godotengine.plugin.v2.IxlaNexBg");
        // The plugin class must have a public constructor that takes a Godot.
        return (IxlaNexBg) Class.forName(classe).getConstructor(Godot.class)
            .newInstance(new Godot(a));
    }

    static String sha(byte[] b) throws Exception {
        // Lowercase hex of SHA-256, always 64 characters, as the downloader and the tests compare
        // it.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    @Before
    public void antes() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = plugin(activity);
        pasta = Files.createTempDirectory("servidor").toFile();
        // Each test gets a fresh temp folder and a server that accepts only "tok".
        servidor = new ServidorJogo(0, pasta, "tok");
    }

    @After
    public void depois() { servidor.parar(); }

    String esperaEstado() throws Exception {
        // Polls for up to 400 × 50 ms, about 20 s; when time runs out it returns the last state so
        // the failing assertion shows it.
        for (int i = 0; i < 400; i++) {
            String e = plugin.apkEstado();
            if (e.contains("\"pronto\"") || e.contains("\"erro\"")) return e;
            Thread.sleep(50);
        }
        return plugin.apkEstado();
    }

    @Test
    public void registroPeloManifesto() {
        assertEquals("IxlaNexBg", plugin.getPluginName());
        // Expects nivelNativo to report level 3.
        assertEquals(3, plugin.nivelNativo());
    }

    @Test
    public void baixaEEntregaAoInstalador() throws Exception {
        byte[] apk = new byte[5000];
        apk[0] = 'P'; apk[1] = 'K';
        Files.write(new File(pasta, "novo.apk").toPath(), apk);
        String url = "http://127.0.0.1:" + servidor.porta() + "/novo.apk";

        // Before any download the state is "parado" with zero bytes.
        assertEquals("{\"e\":\"parado\",\"b\":0,\"t\":0,\"m\":\"\"}", plugin.apkEstado());
        // apkBaixar only starts the download and returns true; the work runs in the background,
        // hence esperaEstado.
        assertTrue(plugin.apkBaixar(url, sha(apk), apk.length));
        // b is the bytes received and t the total, both 5000 when done.
        assertEquals("{\"e\":\"pronto\",\"b\":5000,\"t\":5000,\"m\":\"\"}", esperaEstado());

        // An empty string means the installer intent was started.
        assertEquals("", plugin.apkInstalar());
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(Uri.parse("content://com.ixlanex.game.apkprovider/IxlaNex-novo.apk"), it.getData());
        assertEquals("application/vnd.android.package-archive", it.getType());
        try (InputStream in = activity.getContentResolver().openInputStream(it.getData())) {
            // Reading through the resolver proves the provider serves the same bytes that were
            // downloaded.
            assertEquals(sha(apk), sha(in.readAllBytes()));
        }

        plugin.apkLimpar();
        // After apkLimpar deletes the file, apkInstalar returns this message instead of "".
        assertEquals("o arquivo baixado sumiu", plugin.apkInstalar());
    }

    @Test
    public void minimizarMandaOJogoPraTras() {
        // Robolectric's moveTaskToBack succeeds by default, so this is the ordinary path.
        assertTrue(plugin.minimizar());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    // Activity que o sistema nao deixa recuar
    public static class Presa extends Activity {
        /**
         * Returning false forces the plugin's fallback, which opens the home screen instead.
         */
        @Override public boolean moveTaskToBack(boolean nonRoot) { return false; }
    }

    @Test
    public void minimizarSemRecuarAbreATelaInicial() throws Exception {
        Activity presa = Robolectric.buildActivity(Presa.class).setup().get();
        assertTrue(plugin(presa).minimizar());
        Intent home = shadowOf(presa).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void liberarInstalacao() {
        // Robolectric reports false until setCanRequestPackageInstalls is called.
        assertFalse(plugin.apkPodeInstalar());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(plugin.apkPodeInstalar());
        assertTrue(plugin.apkAbrirPermissao());
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, it.getAction());
        // The settings screen is opened for the app's own package.
        assertEquals("package:com.ixlanex.game", it.getDataString());
    }

    @Test
    public void providerSoEntregaApkDaPasta() throws Exception {
        File dir = ApkProvider.pasta(activity);
        // The provider folder may not exist yet.
        dir.mkdirs();
        Files.write(new File(dir, "IxlaNex-novo.apk").toPath(), new byte[1500]);
        // Lies outside the provider folder; the "..%2F" name below tries to reach it.
        Files.write(new File(activity.getCacheDir(), "segredo.apk").toPath(), new byte[10]);
        Files.write(new File(dir, "nota.txt").toPath(), new byte[10]);
        ContentResolver cr = activity.getContentResolver();
        String base = "content://com.ixlanex.game.apkprovider/";

        Uri uri = Uri.parse(base + "IxlaNex-novo.apk");
        assertEquals(ApkProvider.MIME, cr.getType(uri));
        // Column 0 holds the file name and column 1 its size in bytes.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("IxlaNex-novo.apk", c.getString(0));
            assertEquals(1500, c.getLong(1));
        }
        // Wrong extension, a path leaving the folder, and a missing file must each fail both open
        // (FileNotFoundException) and query (null).
        for (String nome : new String[] { "nota.txt", "..%2Fsegredo.apk", "falta.apk" }) {
            assertThrows(FileNotFoundException.class, () -> cr.openInputStream(Uri.parse(base + nome)));
            assertNull(cr.query(Uri.parse(base + nome), null, null, null, null));
        }
    }

    @Test
    public void meuShaEPermissoesDeclaradas() throws Exception {
        // The hash is computed in the background; until it is ready apkMeuSha returns "".
        String s = plugin.apkMeuSha();
        for (int i = 0; i < 400 && s.isEmpty(); i++) {
            Thread.sleep(50);
            s = plugin.apkMeuSha();
        }
        assertEquals(sha(Files.readAllBytes(new File(activity.getApplicationInfo().sourceDir).toPath())), s);
        long quando = activity.getPackageManager().getPackageInfo("com.ixlanex.game", 0).lastUpdateTime;
        // The hash is stored under a key built from lastUpdateTime, so an update with a new time
        // finds no stored value.
        assertEquals(s, activity.getSharedPreferences("ixlanex_apk", 0).getString("sha_" + quando, ""));

        assertTrue(plugin.apkDeclara(Manifest.permission.REQUEST_INSTALL_PACKAGES));
        // CAMERA is not declared in the manifest, so the result is false.
        assertFalse(plugin.apkDeclara(Manifest.permission.CAMERA));
    }
}
