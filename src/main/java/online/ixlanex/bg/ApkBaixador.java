package online.ixlanex.bg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Baixa o APK com "Range" (se cair no meio, RETOMA de onde parou) e confere
 * o arquivo inteiro (SHA-256, se informado) antes de liberar a instalacao. Roda numa thread.
 */
public class ApkBaixador implements Runnable {

    static final int TENTATIVAS = 6;

    private final String url;
    private final String sha;          // esperado; "" se o manifesto nao tiver
    private final long tamanho;        // esperado; 0 se nao souber
    private final File destino;
    private final File parte;

    public volatile String estado = "parado"; // parado | baixando | conferindo | pronto | erro
    public volatile long baixado = 0;
    public volatile long total = 0;
    public volatile String msg = "";
    private volatile boolean cancelar = false;

    public ApkBaixador(String url, String shaEsperado, long tamanhoEsperado, File destino) {
        this.url = url;
        this.sha = shaEsperado == null ? "" : shaEsperado.trim().toLowerCase();
        this.tamanho = Math.max(0, tamanhoEsperado);
        this.destino = destino;
        this.parte = new File(destino.getPath() + ".part");
        this.total = tamanho;
    }

    public void cancelar() { cancelar = true; }

    @Override
    public void run() {
        try {
            estado = "baixando";
            File pai = destino.getParentFile();
            if (pai != null) pai.mkdirs();

            // 1) Ja existe o arquivo certo? Nao baixa de novo.
            if (destino.exists() && confere(destino)) {
                baixado = destino.length();
                total = baixado;
                estado = "pronto";
                return;
            }
            // Lixo ou incompleto antigo confunde a retomada: comeca limpo.
            destino.delete();

            // 2) Baixa, com algumas tentativas.
            IOException ultimo = null;
            for (int t = 0; t < TENTATIVAS && !cancelar; t++) {
                try {
                    if (baixa()) break;
                } catch (IOException e) {
                    ultimo = e;
                    // 404 nao melhora tentando de novo
                    if ("404".equals(e.getMessage())) throw e;
                    msg = "Internet instável, tentando de novo (" + (t + 1) + ")...";
                    dorme(1500L * (t + 1));
                }
                if (t == TENTATIVAS - 1 && ultimo != null && !cancelar) throw ultimo;
            }
            if (cancelar) { estado = "parado"; msg = ""; return; }

            // 3) O arquivo inteiro bate com o que foi publicado?
            estado = "conferindo";
            msg = "";
            if (!confere(parte)) {
                boolean tam = tamanho > 0 && parte.length() != tamanho;
                parte.delete(); // corrompido: o proximo tenta do zero
                falha(tam ? "o arquivo veio incompleto"
                          : "o arquivo veio diferente do publicado");
                return;
            }
            destino.delete();
            if (!parte.renameTo(destino)) {
                falha("não deu para gravar o arquivo");
                return;
            }
            estado = "pronto";
        } catch (Exception e) {
            falha("404".equals(e.getMessage())
                ? "o arquivo não está no servidor"
                : "sem internet ou servidor fora do ar");
        }
    }

    private void falha(String s) {
        msg = s;
        estado = "erro";
    }

    // Baixa continuando o .part. true = completou, false = cancelado.
    private boolean baixa() throws IOException {
        long ja = parte.exists() ? parte.length() : 0;
        if (tamanho > 0 && ja > tamanho) { parte.delete(); ja = 0; } // maior que o esperado = lixo

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setInstanceFollowRedirects(true);
        con.setRequestProperty("Cache-Control", "no-cache");
        if (ja > 0) con.setRequestProperty("Range", "bytes=" + ja + "-");
        try {
            int cod = con.getResponseCode();
            if (cod == 416 && ja > 0 && tamanho > 0 && ja == tamanho) {
                baixado = ja; // ja estava completo (so faltava conferir)
                return true;
            }
            if (cod == 416 && ja > 0) parte.delete(); // o .part nao serve aqui: a proxima tentativa comeca do zero
            boolean retomando = cod == 206 && ja > 0;
            if (cod != 200 && !retomando) {
                if (cod == 404) throw new IOException("404");
                throw new IOException("HTTP " + cod);
            }
            if (!retomando) ja = 0;

            long restante = con.getContentLength();
            if (restante > 0) total = ja + restante;
            baixado = ja;

            InputStream in = con.getInputStream();
            FileOutputStream out = new FileOutputStream(parte, retomando);
            try {
                byte[] buf = new byte[65536];
                int n;
                while (!cancelar && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    baixado += n;
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelar) return false;
            // Terminou antes da hora (conexao cortada sem erro): manda tentar de novo.
            if (restante > 0 && baixado < ja + restante) {
                throw new IOException("cortou no meio");
            }
            return true;
        } finally {
            con.disconnect();
        }
    }

    // O arquivo inteiro tem que bater antes de instalar.
    private boolean confere(File f) {
        if (!f.exists() || f.length() < 1024) return false;
        if (tamanho > 0 && f.length() != tamanho) return false;
        try {
            if (sha.length() == 64) return sha.equals(sha256(f));
            // Sem manifesto com SHA: pelo menos tem que ser um APK de verdade.
            FileInputStream in = new FileInputStream(f);
            try { return in.read() == 'P' && in.read() == 'K'; }
            finally { in.close(); }
        } catch (IOException e) {
            return false;
        }
    }

    public static String sha256(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            } finally {
                in.close();
            }
            StringBuilder s = new StringBuilder();
            for (byte b : md.digest()) s.append(String.format("%02x", b & 0xff));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void dorme(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    // JSON p/ o GDScript (sem parser no lado do jogo)
    public String json() {
        return "{\"e\":\"" + estado + "\",\"b\":" + baixado + ",\"t\":" + total
            + ",\"m\":\"" + msg.replace("\\", "\\\\").replace("\"", "'") + "\"}";
    }
}
