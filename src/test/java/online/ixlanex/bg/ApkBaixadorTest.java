/*
 * Tests ApkBaixador by calling run directly on the test thread, against a local ServidorJogo that
 * serves a 5000-byte file starting with "PK". The cases cover resuming from a .part file, SHA and
 * size checks, missing files and a stopped server, an already downloaded file, and cancellation.
 * Each case checks estado, msg or json(), and whether the .part and destination files are left
 * behind.
 */
package online.ixlanex.bg;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import servidor.ServidorJogo;

public class ApkBaixadorTest {

    /**
     * parte is the destination path plus ".part", where the downloader is expected to keep a
     * partial download.
     */
    File pasta, destino, parte;
    ServidorJogo servidor;
    String url;
    byte[] apk = new byte[5000];

    @Before
    public void antes() throws Exception {
        pasta = Files.createTempDirectory("servidor").toFile();
        destino = new File(Files.createTempDirectory("apk").toFile(), "IxlaNex-novo.apk");
        parte = new File(destino.getPath() + ".part");
        Arrays.fill(apk, (byte) 7);
        // "PK" is the zip signature; without a SHA the downloader requires it, as
        // arquivoQueNaoConfere shows.
        apk[0] = 'P'; apk[1] = 'K';
        Files.write(new File(pasta, "novo.apk").toPath(), apk);
        // Port 0 lets the system pick a free port; no tokens are given because only file GETs are
        // used.
        servidor = new ServidorJogo(0, pasta);
        url = "http://127.0.0.1:" + servidor.porta() + "/novo.apk";
    }

    @After
    public void depois() { servidor.parar(); }

    /**
     * run executes on the calling thread, so estado and msg are final when baixa returns.
     */
    ApkBaixador baixa(String url, String sha, long bytes) {
        ApkBaixador b = new ApkBaixador(url, sha, bytes, destino);
        b.run();
        return b;
    }

    @Test
    public void retomaDoPart() throws Exception {
        // O .part traz um comeco diferente do servidor: so bate se o resto veio com Range.
        byte[] esperado = apk.clone();
        // Bytes 2 to 1999 become 1, and the .part holds the first 2000 of them. Resuming with
        // Range bytes=2000- gives esperado and its SHA matches; a restart would give the server's
        // file and fail.
        Arrays.fill(esperado, 2, 2000, (byte) 1);
        Files.write(parte.toPath(), Arrays.copyOf(esperado, 2000));
        ApkBaixador b = baixa(url, IxlaNexBgTest.sha(esperado), 5000);
        assertEquals("pronto", b.estado);
        assertArrayEquals(esperado, Files.readAllBytes(destino.toPath()));
        assertFalse(parte.exists());

        // .part ja completo: o servidor responde 416 e so falta conferir
        Files.move(destino.toPath(), parte.toPath());
        // A 5000-byte .part asks for bytes=5000-, which ServidorJogo answers with 416 because the
        // start is not below 5000.
        assertEquals("pronto", baixa(url, IxlaNexBgTest.sha(esperado), 5000).estado);

        // .part completo e o manifesto sem tamanho: 416 tambem, recomeca do zero
        Files.move(destino.toPath(), parte.toPath());
        // With no SHA and no size the 416 cannot confirm the .part, so the download restarts and
        // the result equals the server's file, not esperado.
        assertEquals("pronto", baixa(url, "", 0).estado);
        assertArrayEquals(apk, Files.readAllBytes(destino.toPath()));
    }

    @Test
    public void arquivoQueNaoConfere() throws Exception {
        // 64 hex characters that differ from the real hash; on a mismatch both files must be
        // deleted.
        ApkBaixador b = baixa(url, "ab".repeat(32), 5000);
        assertEquals("erro", b.estado);
        assertEquals("o arquivo veio diferente do publicado", b.msg);
        assertFalse(parte.exists() || destino.exists());

        // The server sends 5000 bytes but 6000 are expected.
        assertEquals("o arquivo veio incompleto", baixa(url, "", 6000).msg);

        apk[0] = 'X'; // sem SHA, tem que ao menos ser um APK (zip)
        Files.write(new File(pasta, "novo.apk").toPath(), apk);
        assertEquals("o arquivo veio diferente do publicado", baixa(url, "", 0).msg);
    }

    @Test
    public void falhasDeRede() {
        // ServidorJogo answers 404 for a file not in its folder.
        ApkBaixador b = baixa(url.replace("novo", "outro"), "", 0);
        assertEquals("{\"e\":\"erro\",\"b\":0,\"t\":0,\"m\":\"o arquivo não está no servidor\"}", b.json());

        servidor.parar(); // tenta TENTATIVAS vezes antes de desistir
        assertEquals("sem internet ou servidor fora do ar", baixa(url, "", 0).msg);
    }

    @Test
    public void jaBaixadoOuCancelado() throws Exception {
        // With the server stopped, only an existing destination whose SHA and size match can reach
        // "pronto".
        servidor.parar();
        Files.write(destino.toPath(), apk);
        assertEquals("pronto", baixa(url, IxlaNexBgTest.sha(apk), 5000).estado);

        destino.delete();
        ApkBaixador b = new ApkBaixador(url, "", 0, destino);
        // Cancelling before run makes run end in "parado" without downloading.
        b.cancelar();
        b.run();
        assertEquals("parado", b.estado);
    }
}
