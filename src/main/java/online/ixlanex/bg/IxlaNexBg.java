package online.ixlanex.bg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/** Plugin Godot. Chame a partir do GDScript via Engine.get_singleton("IxlaNexBg"). */
public class IxlaNexBg extends GodotPlugin {

    // Nivel do plugin nativo, informado ao GDScript.
    public static final int NIVEL = 3;

    static final String APK_NOME = "IxlaNex-novo.apk";

    public IxlaNexBg(Godot godot) { super(godot); }

    @Override
    public String getPluginName() { return "IxlaNexBg"; }

    private Context ctx() {
        Activity a = getActivity();
        return a != null ? a.getApplicationContext() : getContext();
    }

    @UsedByGodot
    public void iniciar(String url, String token, int intervalo, String cfg) {
        Context c = ctx();
        if (c == null) return;
        Intent it = new Intent(c, CacaService.class);
        it.setAction(CacaService.ACAO_INICIAR);
        it.putExtra("url", url);
        it.putExtra("token", token);
        it.putExtra("intervalo", Math.max(5, intervalo));
        it.putExtra("cfg", cfg == null ? "" : cfg);
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it);
            else c.startService(it);
        } catch (Exception e) {
            Log.w("IxlaNexBg", "nao ligou o servico: " + e);
        }
    }

    @UsedByGodot
    public void parar() {
        Context c = ctx();
        if (c == null) return;
        try { c.stopService(new Intent(c, CacaService.class)); }
        catch (Exception e) { Log.w("IxlaNexBg", "nao parou o servico: " + e); }
    }

    // Volta o jogo pra segundo plano.
    // true = foi pra uma das duas tentativas; false = o jogo segue na frente.
    @UsedByGodot
    public boolean minimizar() {
        final Activity a = getActivity();
        if (a == null) return false;
        runOnUiThread(new Runnable() { public void run() {
            boolean recuou = false;
            try { recuou = a.moveTaskToBack(true); }
            catch (Exception e) { Log.w("IxlaNexBg", "moveTaskToBack falhou: " + e); }
            if (!recuou) {
                // Se nao deu pra recuar, abre a tela inicial por cima do jogo.
                try {
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    a.startActivity(home);
                } catch (Exception e) { Log.w("IxlaNexBg", "tela inicial falhou: " + e); }
            }
        }});
        return true;
    }

    // ===== Atualizacao do jogo: baixar + instalar sem navegador =====

    @UsedByGodot
    public int nivelNativo() { return NIVEL; }

    private ApkBaixador baixador;

    // Comeca o download numa thread. false = ja esta rodando um.
    @UsedByGodot
    public boolean apkBaixar(String url, String sha, int bytes) {
        Context c = ctx();
        if (c == null || url == null || url.isEmpty()) return false;
        if (baixador != null && ("baixando".equals(baixador.estado)
                || "conferindo".equals(baixador.estado))) return false;
        baixador = new ApkBaixador(url, sha, bytes,
            new File(ApkProvider.pasta(c), APK_NOME));
        Thread t = new Thread(baixador, "IxlaNexApk");
        t.setDaemon(true);
        t.start();
        return true;
    }

    // Estado pro GDScript poder consultar e repintar a barrinha
    @UsedByGodot
    public String apkEstado() {
        return baixador == null
            ? "{\"e\":\"parado\",\"b\":0,\"t\":0,\"m\":\"\"}"
            : baixador.json();
    }

    @UsedByGodot
    public void apkCancelar() {
        if (baixador != null) baixador.cancelar();
    }

    // Apaga o arquivo baixado (ou a sobra de uma atualizacao ja feita)
    @UsedByGodot
    public void apkLimpar() {
        Context c = ctx();
        if (c == null) return;
        if (baixador != null && ("baixando".equals(baixador.estado)
                || "conferindo".equals(baixador.estado))) return;
        File[] arqs = ApkProvider.pasta(c).listFiles();
        if (arqs != null) for (File f : arqs) f.delete();
    }

    @UsedByGodot
    public boolean apkPodeInstalar() {
        Context c = ctx();
        if (c == null) return false;
        if (Build.VERSION.SDK_INT < 26) return true;
        try { return c.getPackageManager().canRequestPackageInstalls(); }
        catch (Exception e) { return false; }
    }

    // Leva o jogador pra tela de liberar a instalacao deste app (Android 8+)
    @UsedByGodot
    public boolean apkAbrirPermissao() {
        Activity a = getActivity();
        if (a == null || Build.VERSION.SDK_INT < 26) return false;
        try {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + a.getPackageName())));
            return true;
        } catch (Exception e) {
            try {
                a.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                return true;
            } catch (Exception e2) { return false; }
        }
    }

    // Abre o INSTALADOR do Android em cima do jogo — o jogador confirma ali.
    // "" = o instalador abriu; senao, o motivo num papo curto pro jogador.
    @UsedByGodot
    public String apkInstalar() {
        Activity a = getActivity();
        if (a == null) return "sem tela";
        if (!new File(ApkProvider.pasta(a), APK_NOME).isFile()) {
            return "o arquivo baixado sumiu";
        }
        try {
            Uri uri = new Uri.Builder().scheme("content")
                .authority(ApkProvider.autoridade(a)).appendPath(APK_NOME).build();
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, ApkProvider.MIME);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            it.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, a.getPackageName());
            a.startActivity(it);
            return "";
        } catch (Exception e) {
            return "o Android não abriu o instalador";
        }
    }

    private volatile String meuSha = "";
    private volatile boolean calculandoSha = false;

    // SHA-256 do APK em uso. O hash do arquivo inteiro demora, entao calcula
    // uma vez so, numa thread, e cacheia.
    // Enquanto calcula devolve "" — o GDScript pergunta de novo depois.
    @UsedByGodot
    public String apkMeuSha() {
        final Context ctx = ctx();
        if (ctx == null) return "?";
        if (!meuSha.isEmpty()) return meuSha;
        if (calculandoSha) return "";
        calculandoSha = true;
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                // Cache amarrado ao lastUpdateTime: atualizou o app, recalcula.
                String chave = "sha_" + ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
                SharedPreferences sp =
                    ctx.getSharedPreferences("ixlanex_apk", Context.MODE_PRIVATE);
                String s = sp.getString(chave, "");
                if (s.isEmpty()) {
                    s = ApkBaixador.sha256(new File(ctx.getApplicationInfo().sourceDir));
                    sp.edit().clear().putString(chave, s).apply();
                }
                meuSha = s;
            } catch (Exception e) {
                meuSha = "?";
            }
            calculandoSha = false;
        }}, "IxlaNexSha");
        t.setDaemon(true);
        t.start();
        return "";
    }

    // O APK do aparelho declara esta permissao? So conta USES_PERMISSION.
    @UsedByGodot
    public boolean apkDeclara(String permissao) {
        Context c = ctx();
        if (c == null || permissao == null) return false;
        try {
            PackageInfo pi = c.getPackageManager()
                .getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) {
                for (String p : pi.requestedPermissions) {
                    if (permissao.equals(p)) return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }
}
