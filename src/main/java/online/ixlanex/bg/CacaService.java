/*
 * Runs a foreground service that keeps posting heartbeats to a server from a dedicated handler
 * thread while the game is in the background. onStartCommand reads url, token, interval and config
 * from the start intent, shows the ongoing notification and schedules the batida runnable, which
 * posts one event per tick and reschedules itself every intervalo seconds. The first tick after
 * each start sends "min" with the config, later ones send "hb", and posta turns each HTTP reply
 * into a code that batida uses to decide whether to stop. Removing the task from recents sends a
 * final "sair" event and stops the service.
 */
package online.ixlanex.bg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Servico de primeiro plano: manda batimentos ao servidor mesmo com o jogo
 * MINIMIZADO. Se o token for recusado, ou o servidor responder desligado depois
 * dos primeiros 30 s, este servico se encerra sozinho.
 */
public class CacaService extends Service {

    static final String ACAO_INICIAR = "online.ixlanex.bg.INICIAR";
    static final String CANAL = "ixlanex_caca";
    static final int NOTIF_ID = 7101;

    /**
     * These are written by onStartCommand on the main thread and read by batida on the handler
     * thread, hence volatile.
     */
    private volatile String url = "";
    private volatile String token = "";
    private volatile int intervalo = 15;
    private volatile String cfg = "";          // JSON de configuracao; so no 1o batimento
    private volatile boolean minEnviado = false;
    private volatile boolean ligado = false;
    /**
     * Start time of the current cycle; an "off" answer only stops the service once more than 30 s
     * have passed since it.
     */
    private long t0 = 0;

    private PowerManager.WakeLock wl;
    private HandlerThread fio;
    private Handler h;

    private final Runnable batida = new Runnable() {
        public void run() {
            if (!ligado) return;
            // The lock is not reference counted and expires after 20 s, which covers the 8 s
            // connect and 8 s read timeouts in posta.
            if (wl != null) wl.acquire(20000); // rede + folga
            int resp;
            // 1o batimento do ciclo leva o "min" com o cfg
            if (!minEnviado && cfg.startsWith("{")) {
                minEnviado = true;
                resp = posta("min");
            } else {
                resp = posta("hb");
            }
            if (wl != null && wl.isHeld()) wl.release();
            // Example with intervalo 15: an "off" reply at the 15 s beat keeps beating, one at the
            // 45 s beat stops it; a -1 (network or HTTP error) never stops the loop.
            if (resp == 401
                || (resp == 0 && System.currentTimeMillis() - t0 > 30000)) {
                // Token recusado ou servidor desligado: para de bater.
                ligado = false;
                stopForegroundCompat();
                stopSelf();
                return;
            }
            h.postDelayed(this, intervalo * 1000L);
        }
    };

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent it, int flags, int startId) {
        if (it == null || !ACAO_INICIAR.equals(it.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // String.valueOf turns a missing extra into the text "null" rather than null, so later
        // string calls cannot throw.
        url = String.valueOf(it.getStringExtra("url"));
        token = String.valueOf(it.getStringExtra("token"));
        intervalo = it.getIntExtra("intervalo", 15);
        String novoCfg = it.getStringExtra("cfg");
        cfg = novoCfg == null ? "" : novoCfg;
        // Clearing the flag makes every new start send "min" again with the latest cfg.
        minEnviado = false;

        primeiroPlano("Idle Farm caçando…",
            "Seu personagem continua caçando no servidor. Toque para voltar ao jogo.");

        // The wake lock and handler thread are created once and reused by later start commands.
        if (wl == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IxlaNex:batimento");
                wl.setReferenceCounted(false);
            }
        }
        if (fio == null) {
            fio = new HandlerThread("IxlaNexBatimento");
            fio.start();
            h = new Handler(fio.getLooper());
        }
        ligado = true;
        t0 = System.currentTimeMillis();
        // Dropping any pending beat first keeps a second start from running two loops at once.
        h.removeCallbacksAndMessages(null);
        h.post(batida); // 1o batimento ja
        return START_NOT_STICKY; // se o sistema matar, NAO recria sozinho
    }

    // bateu no servidor: 1="on":true 0=desligado 401=token recusado -1=falha
    private int posta(String evento) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            // so o "min" manda o cfg junto
            String corpo = "{\"token\":\"" + token.replace("\"", "") + "\",\"e\":\"" + evento + "\""
                + ("min".equals(evento) ? ",\"cfg\":" + cfg : "") + "}";
            OutputStream os = con.getOutputStream();
            os.write(corpo.getBytes("UTF-8"));
            os.close();
            int cod = con.getResponseCode();
            // Only 401 is passed through; any status other than 200 counts as failure (-1).
            if (cod == 401) return 401;
            if (cod != 200) return -1;
            InputStream is = con.getInputStream();
            byte[] buf = new byte[512];
            // A single read of at most 512 bytes is inspected; spaces are removed first, so {"on":
            // true} also yields 1.
            int n = is.read(buf);
            is.close();
            String r = n > 0 ? new String(buf, 0, n, "UTF-8") : "";
            return r.replace(" ", "").contains("\"on\":true") ? 1 : 0;
        } catch (Exception e) {
            return -1;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Jogador deslizou o app pra fechar das recentes: avisa o servidor
        // (melhor esforco, espera no maximo 4 s).
        ligado = false;
        // The request runs on its own thread because this callback runs on the main thread, where
        // Android rejects network calls.
        Thread t = new Thread(new Runnable() { public void run() { posta("sair"); } });
        t.start();
        try { t.join(4000); } catch (InterruptedException ignored) {}
        stopForegroundCompat();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        ligado = false;
        if (h != null) h.removeCallbacksAndMessages(null);
        if (fio != null) {
            // Clearing fio makes the next onStartCommand start a fresh thread and handler.
            fio.quitSafely();
            fio = null;
        }
        if (wl != null && wl.isHeld()) wl.release();
        super.onDestroy();
    }

    private void stopForegroundCompat() {
        // Removes the notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @SuppressWarnings("deprecation")
    private void primeiroPlano(String titulo, String texto) {
        NotificationManager nm =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once; low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= 26 && nm != null
                && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel ch = new NotificationChannel(CANAL,
                "Caçada com o jogo minimizado", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        PendingIntent voltar = null;
        Intent abrir = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (abrir != null) {
            abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Recent Android versions require FLAG_IMMUTABLE on PendingIntents; SINGLE_TOP reuses
            // the running game activity instead of stacking a new one.
            voltar = PendingIntent.getActivity(this, 0, abrir,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CANAL) : new Notification.Builder(this);
        b.setContentTitle(titulo)
         .setContentText(texto)
         .setSmallIcon(getApplicationInfo().icon)
         .setOngoing(true)
         .setShowWhen(false);
        if (voltar != null) b.setContentIntent(voltar);
        Notification notif = b.build();
        try {
            // Android 14 and later require a foreground service type when starting in the
            // foreground.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIF_ID, notif);
            }
        } catch (Exception e) {
            // O sistema pode recusar subir de segundo plano: so mostra a notificacao.
            Log.w("IxlaNexBg", "startForeground falhou: " + e);
            // Posting under the same id still shows the notification, but the service then runs
            // without foreground status.
            if (nm != null) nm.notify(NOTIF_ID, notif);
        }
    }
}
