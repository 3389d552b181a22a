// Substituto do servidor do jogo (stubs/servidor): o servidor de verdade nao faz parte deste projeto.
// Recebe os batimentos do CacaService (POST) e serve os arquivos que o ApkBaixador baixa (GET).
// Uso: java stubs/servidor/ServidorJogo.java PORTA PASTA TOKEN...   (so em 127.0.0.1)
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorJogo {

    private final HttpServer http;
    private final File pasta;
    private final Set<String> tokens;
    // token -> cfg do ultimo "min"; so os que estao com a cacada ligada
    public final Map<String, String> cacando = new ConcurrentHashMap<>();
    // corpo de cada POST recebido, na ordem
    public final List<String> recebidos = new CopyOnWriteArrayList<>();

    public ServidorJogo(int porta, File pasta, String... tokens) throws IOException {
        this.pasta = pasta;
        this.tokens = new HashSet<>(Arrays.asList(tokens));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        http.createContext("/", this::atende);
        http.start();
    }

    public int porta() { return http.getAddress().getPort(); }

    public void parar() { http.stop(0); }

    private void atende(HttpExchange ex) throws IOException {
        try {
            if ("POST".equals(ex.getRequestMethod())) batimento(ex);
            else arquivo(ex);
        } finally {
            ex.close();
        }
    }

    private void batimento(HttpExchange ex) throws IOException {
        String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("POST " + ex.getRequestURI() + " " + corpo);
        String token = campo(corpo, "token"), e = campo(corpo, "e");
        if (token == null || !tokens.contains(token)) {
            ex.sendResponseHeaders(401, -1);
            return;
        }
        recebidos.add(corpo);
        if ("min".equals(e)) {
            int i = corpo.indexOf("\"cfg\":");
            cacando.put(token, i < 0 ? "" : corpo.substring(i + 6, corpo.lastIndexOf('}')));
        } else if ("sair".equals(e)) {
            cacando.remove(token);
        }
        responde(ex, 200, "{\"on\":" + cacando.containsKey(token) + "}");
    }

    private void arquivo(HttpExchange ex) throws IOException {
        String faixa = ex.getRequestHeaders().getFirst("Range");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI()
            + (faixa == null ? "" : " " + faixa));
        File f = new File(pasta, new File(ex.getRequestURI().getPath()).getName());
        if (!f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long tam = f.length(), de = 0;
        boolean parcial = faixa != null && faixa.startsWith("bytes=") && faixa.endsWith("-");
        if (parcial) {
            de = Long.parseLong(faixa.substring(6, faixa.length() - 1));
            if (de >= tam) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + tam);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + de + "-" + (tam - 1) + "/" + tam);
        }
        ex.sendResponseHeaders(parcial ? 206 : 200, tam - de);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(de);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    private static void responde(HttpExchange ex, int cod, String corpo) throws IOException {
        byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(cod, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    // "nome":"valor" de um JSON simples
    private static String campo(String json, String nome) {
        Matcher m = Pattern.compile("\"" + nome + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    public static void main(String[] args) throws IOException {
        ServidorJogo s = new ServidorJogo(Integer.parseInt(args[0]), new File(args[1]),
            Arrays.copyOfRange(args, 2, args.length));
        System.out.println("servidor do jogo em http://127.0.0.1:" + s.porta() + "/");
    }
}
