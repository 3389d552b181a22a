/*
 * Tests CacaService under Robolectric. The plugin's iniciar records a start intent, the test
 * builds the service from it, and a ServidorJogo that accepts only "tok" records each POST body.
 * Beats follow the Robolectric clock, so andaAte alternates short real sleeps, which let the
 * service's network work finish, with one-second clock advances. The cases check a first "min"
 * beat carrying cfg and then "hb", a self-stop on a refused token, a self-stop after about 30 s of
 * replies without the hunt on, a "sair" beat on task removal, and refusal when the intent has no
 * action.
 */
package online.ixlanex.bg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import servidor.ServidorJogo;

// instrumentedPackages: o System.currentTimeMillis() do servico segue o relogio do Robolectric
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "online.ixlanex.bg")
public class CacaServiceTest {

    IxlaNexBg plugin;
    Application app;
    ServidorJogo servidor;
    String url;

    @Before
    public void antes() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        app = a.getApplication();
        plugin = IxlaNexBgTest.plugin(a);
        // Other tokens get 401, and their bodies are not added to recebidos.
        servidor = new ServidorJogo(0, new File("."), "tok");
        url = "http://127.0.0.1:" + servidor.porta() + "/caca";
    }

    @After
    public void depois() { servidor.parar(); }

    ServiceController<CacaService> inicia(String token, String cfg) {
        // Asks for interval 1, yet the next check expects 5 in the intent, so the plugin must
        // raise it.
        plugin.iniciar(url, token, 1, cfg);
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(5, it.getIntExtra("intervalo", 0));
        return Robolectric.buildService(CacaService.class, it).create().startCommand(0, 1);
    }

    // Anda o relogio um segundo por vez ate a condicao valer
    void andaAte(BooleanSupplier condicao) throws Exception {
        // At most 100 rounds, that is 100 simulated seconds and about 5 real seconds of sleeping,
        // before the assertion fails.
        for (int i = 0; i < 100 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        assertTrue(condicao.getAsBoolean());
    }

    // ate o servidor ter recebido n batimentos (ou mais)
    void espera(int n) throws Exception { andaAte(() -> servidor.recebidos.size() >= n); }

    @Test
    public void cacaComOJogoMinimizado() throws Exception {
        // startCommand must bring the service to the foreground straight away, so a notification
        // exists before any beat.
        ServiceController<CacaService> sc = inicia("tok", "{\"a\":1}");
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        espera(1);
        // The first beat is "min" with cfg copied verbatim, and the server stores that cfg in
        // cacando.
        assertEquals("{\"token\":\"tok\",\"e\":\"min\",\"cfg\":{\"a\":1}}", servidor.recebidos.get(0));
        espera(2);
        // Later beats are "hb" with no cfg.
        assertEquals("{\"token\":\"tok\",\"e\":\"hb\"}", servidor.recebidos.get(1));

        plugin.parar();
        assertEquals(CacaService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    void esperaParar(CacaService s) throws Exception {
        andaAte(() -> shadowOf(s).isStoppedBySelf());
        // Stopping by itself is not enough; stopForeground must also have been called.
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void paraSozinhoComTokenRecusado() throws Exception {
        CacaService s = inicia("nao", "{}").get();
        esperaParar(s);
        // The refused token got 401 and was not recorded, so the service stopped without any
        // accepted beat.
        assertTrue(servidor.recebidos.isEmpty());
    }

    @Test
    public void paraSozinhoComServidorDesligadoSoDepoisDe30s() throws Exception {
        // ShadowSystemClock.advanceBy also moves uptimeMillis, so this measures simulated time.
        long inicio = SystemClock.uptimeMillis();
        // Empty cfg makes the first beat "hb" instead of "min", so cacando never holds "tok" and
        // every reply is {"on":false}.
        CacaService s = inicia("tok", "").get();
        espera(1);
        assertEquals("{\"token\":\"tok\",\"e\":\"hb\"}", servidor.recebidos.get(0));
        // ate 29 s o servidor responde desligado e o servico segue batendo
        while (SystemClock.uptimeMillis() - inicio < 29000) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        // At 29 simulated seconds the service is still running and beating; esperaParar then
        // advances until it stops.
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertTrue(servidor.recebidos.size() > 1);
        esperaParar(s);
    }

    @Test
    public void avisaSairAoDeslizarOJogo() throws Exception {
        CacaService s = inicia("tok", "{}").get();
        espera(1);
        // Called directly; "sair" must already have been sent when this returns, since the next
        // line checks it at once.
        s.onTaskRemoved(new Intent());
        assertTrue(servidor.recebidos.contains("{\"token\":\"tok\",\"e\":\"sair\"}"));
        // The server removes the token from cacando when it receives "sair".
        assertFalse(servidor.cacando.containsKey("tok"));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void semAcaoNaoLiga() {
        // An intent without an action makes the service stop itself without ever going to the
        // foreground.
        CacaService s = Robolectric.buildService(CacaService.class, new Intent()).create()
            .startCommand(0, 1).get();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(shadowOf(s).getLastForegroundNotification());
    }
}
