/*
 * Runs the plugin end to end under Robolectric, doing what the Godot engine and a GDScript would
 * do. It creates the plugin class named in the manifest meta-data, then calls its @UsedByGodot
 * methods by name through reflection and prints each result. The run downloads an APK and waits
 * until apkEstado reports "pronto" or "erro", then hands the file to the installer and reads it
 * back through the content URI. It then starts the background service twice, ending it once by
 * removing the task and once with parar, and finally calls minimizar. The server URL, token, APK
 * name, SHA and size come from system properties.
 */
package online.ixlanex.bg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Exemplo: faz a parte do Godot (cria o plugin pelo manifesto) e do GDScript (chama os metodos).
 * mvn -q test -Dtest=Exemplo -Dsurefire.failIfNoSpecifiedTests=false -Dservidor=http://127.0.0.1:8080
 *     -Dtoken=tok -Dapk=novo.apk -Dsha=... -Dbytes=...
 */
@RunWith(RobolectricTestRunner.class)
public class Exemplo {

    /**
     * Set by jogo before the first chama, which dereferences it; if no manifest key matches, it
     * stays null and the first chama fails.
     */
    GodotPlugin plugin;

    // Como o GDScript: pelo nome do metodo marcado com @UsedByGodot
    Object chama(String nome, Object... args) throws Exception {
        // getMethods lists only public methods, inherited ones included, and the first one whose
        // name matches is invoked. Parameter count is not checked, so argument types must fit that
        // method or invoke throws.
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(nome) && m.isAnnotationPresent(UsedByGodot.class)) {
                Object r = m.invoke(plugin, args);
                System.out.println(nome + " -> " + r);
                return r;
            }
        }
        // Reached when no public method with this name carries @UsedByGodot.
        throw new NoSuchMethodException(nome);
    }

    @Test
    public void jogo() throws Exception {
        // The defaults match the local ServidorJogo port and the "tok" token the tests use.
        String servidor = System.getProperty("servidor", "http://127.0.0.1:8080");
        String token = System.getProperty("token", "tok");
        // Used both as the service interval and as the clock step below, so each loop round makes
        // one beat due.
        int intervalo = 5;

        // 1) O Godot acha o plugin pelo meta-data do manifesto e o cria com a Activity do jogo
        Activity jogo = Robolectric.buildActivity(Activity.class).setup().get();
        // metaData is null when the manifest declares no meta-data, and keySet would then throw.
        Bundle md = jogo.getPackageManager()
            .getApplicationInfo(jogo.getPackageName(), PackageManager.GET_META_DATA).metaData;
        for (String k : md.keySet()) {
            // Only keys with the Godot v2 plugin prefix name a plugin class; with several, the
            // last one found is kept.
            if (!k.startsWith("org.godotengine.plugin.v2.")) continue;
            plugin = (GodotPlugin) Class.forName(md.getString(k))
                .getConstructor(Godot.class).newInstance(new Godot(jogo));
            System.out.println("plugin " + plugin.getPluginName());
        }
        chama("nivelNativo");

        // 2) Atualizacao
        chama("apkBaixar", servidor + "/" + System.getProperty("apk", "novo.apk"),
            System.getProperty("sha", ""), Integer.getInteger("bytes", 0));
        // Starts empty so the loop polls at least once; apkEstado returns JSON whose "e" field is
        // checked here with its quotes, e.g. {"e":"pronto",...}.
        String estado = "";
        while (!estado.contains("\"pronto\"") && !estado.contains("\"erro\"")) {
            Thread.sleep(200);
            estado = (String) chama("apkEstado");
        }
        // apkAbrirPermissao starts the settings screen for unknown sources, which is recorded in
        // the activity's started-activity queue.
        chama("apkPodeInstalar");
        chama("apkAbrirPermissao");
        // Discarding the settings intent here lets the next getNextStartedActivity return the
        // installer intent.
        shadowOf(jogo).getNextStartedActivity(); // a tela de liberar
        // apkInstalar returns "" on success and an error message otherwise, e.g. "o arquivo
        // baixado sumiu" after apkLimpar.
        if ("".equals(chama("apkInstalar"))) {
            // Parte do instalador do Android: le o APK pelo content://
            Intent it = shadowOf(jogo).getNextStartedActivity();
            try (InputStream in = jogo.getContentResolver().openInputStream(it.getData())) {
                byte[] b = in.readAllBytes();
                System.out.println("instalador leu " + it.getData() + ": " + b.length + " bytes, sha256 "
                    + IxlaNexBgTest.sha(b));
            }
        }
        while ("".equals(chama("apkMeuSha"))) Thread.sleep(200);
        // apkDeclara reports whether the manifest declares the permission; IxlaNexBgTest expects
        // true here and false for CAMERA.
        chama("apkDeclara", "android.permission.REQUEST_INSTALL_PACKAGES");
        chama("apkDeclara", "android.permission.CAMERA");
        chama("apkLimpar");

        // 3) Cacada com o jogo minimizado: o Android sobe o servico que o plugin pediu
        chama("iniciar", servidor + "/caca", token, intervalo, "{\"modo\":\"caca\"}");
        // Under Robolectric, starting a service only records the intent, so servico builds and
        // starts the service from it.
        ServiceController<CacaService> sc = servico(jogo);
        // Each round sleeps in real time so the service's network work can finish, then moves the
        // Robolectric clock one interval ahead so the next beat is due.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(500);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(intervalo));
        }
        Thread.sleep(500);
        System.out.println("jogador fechou o jogo nas recentes");
        // Simulates the player swiping the game away from the recents list; CacaServiceTest
        // expects a "sair" beat and a self-stop.
        sc.get().onTaskRemoved(new Intent());
        System.out.println("servico parou sozinho: " + shadowOf(sc.get()).isStoppedBySelf());

        // A new iniciar records a fresh start intent, which servico then consumes.
        chama("iniciar", servidor + "/caca", token, intervalo, "{\"modo\":\"caca\"}");
        sc = servico(jogo);
        Thread.sleep(500);
        chama("parar");
        // parar goes through stopService, which Robolectric records in the application's
        // stopped-service queue.
        System.out.println("parado: " + shadowOf(jogo.getApplication()).getNextStoppedService().getComponent());
        // The controller built this instance, so its onDestroy is run here through the controller.
        sc.destroy();

        chama("minimizar");
        System.out.println("jogo foi pra tras: " + shadowOf(jogo).isTaskMovedToBack());
    }

    /**
     * getNextStartedService gives null when nothing was started. getLastForegroundNotification is
     * null when the service never went to the foreground, and the print would then fail.
     */
    ServiceController<CacaService> servico(Activity jogo) {
        Intent it = shadowOf(jogo.getApplication()).getNextStartedService();
        ServiceController<CacaService> sc =
            Robolectric.buildService(CacaService.class, it).create().startCommand(0, 1);
        System.out.println("servico no primeiro plano: "
            + shadowOf(sc.get()).getLastForegroundNotification().extras.getString("android.title"));
        return sc;
    }
}
