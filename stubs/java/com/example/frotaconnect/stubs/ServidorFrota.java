package com.example.frotaconnect.stubs;

// Stand-in da API PHP da frota (api_*.php), que não está disponível aqui: um servidor HTTPS em
// 127.0.0.1:443 que os testes iniciam. O estado fica em memória, semeado por frota-dados.json a cada
// reiniciar(); cada resposta é calculada desse estado e do pedido recebido.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServidorFrota {

    private static HttpsServer servidor;
    private static JSONObject estado;

    private ServidorFrota() {}

    /** Sobe o servidor (uma vez por JVM) e volta o estado aos dados semeados. */
    public static synchronized void reiniciar() throws Exception {
        try (InputStream in = ServidorFrota.class.getResourceAsStream("/frota-dados.json")) {
            estado = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (servidor != null) return;

        String arquivo = System.getProperty("javax.net.ssl.trustStore");
        char[] senha = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(arquivo)) { ks.load(in, senha); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        // O Robolectric põe o Conscrypt à frente dos provedores; o TLS do JDK falharia no handshake.
        SSLContext ssl = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/", ServidorFrota::atender);
        servidor.start();
    }

    /** Uma tabela do estado atual (usuarios, cargas, pedidos, produtos, viagens, pontos, ...). */
    public static synchronized JSONArray tabela(String nome) {
        return estado.optJSONArray(nome);
    }

    private static void atender(HttpExchange ex) {
        try {
            String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String api = ex.getRequestURI().getPath().replaceFirst(".*/", "");
            Object resposta;
            synchronized (ServidorFrota.class) {
                resposta = responder(api, ex.getRequestMethod(), corpo);
            }
            byte[] bytes = resposta == null ? new byte[0] : resposta.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(resposta == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignorado) { }
        } finally {
            ex.close();
        }
    }

    private static Object responder(String api, String metodo, String corpo) throws JSONException {
        if (api.equals("api_sincronizacao.php")) {
            return metodo.equals("GET") ? sincronizacaoDownload() : sincronizacaoUpload(new JSONObject(corpo));
        }
        Map<String, String> p = formulario(corpo);
        String acao = p.getOrDefault("acao", "");
        switch (api) {
            case "api_login.php": return login(p.get("cpf"), p.get("senha"));
            case "api_motorista.php":
                return acao.equals("salvar_km") ? salvarKm(p) : dadosIniciais(p.get("motorista"));
            case "api_baixar_rota.php": return baixarRota(p.get("carga"));
            case "api_carregamento.php":
                return acao.equals("finalizar_carga") ? finalizarCarga(p.get("carga")) : listarCarregamento(p.get("carga"));
            case "api_pedido_detalhe.php":
                if (acao.equals("atualizar_item")) return atualizarItem(p);
                if (acao.equals("finalizar_pedido")) return finalizarPedido(p.get("pedido"));
                return dadosPedido(p.get("pedido"));
            case "api_ponto.php":
                if (acao.equals("registrar")) return registrarPonto(p);
                if (acao.equals("listar_historico")) return historicoPonto(p.get("usuario"));
                return ultimoPonto(p.get("usuario"));
            case "api_salvar_posicao.php":
                estado.getJSONArray("posicoes").put(new JSONObject()
                        .put("usuario", p.get("usuario")).put("latitude", p.get("latitude")).put("longitude", p.get("longitude")));
                return new JSONObject().put("status", "sucesso");
            default: return null;
        }
    }

    // --- api_login.php ---
    private static JSONObject login(String login, String senha) throws JSONException {
        for (JSONObject u : linhas("usuarios")) {
            boolean mesmo = u.getString("cpf").equals(login) || u.getString("email").equalsIgnoreCase(login);
            if (mesmo && u.getString("senha").equals(senha)) {
                JSONObject dados = new JSONObject().put("id", u.get("id")).put("nome", u.get("nome")).put("funcao", u.get("funcao"));
                return new JSONObject().put("erro", false).put("dados", dados);
            }
        }
        return erro("CPF/Email ou senha inválidos");
    }

    // --- api_motorista.php ---
    private static JSONObject dadosIniciais(String motorista) throws JSONException {
        JSONArray historico = new JSONArray();
        List<JSONObject> viagens = onde("viagens", "motorista", motorista);
        for (int i = viagens.size() - 1; i >= 0; i--) historico.put(viagens.get(i));
        JSONObject aberta = viagemAberta(motorista);
        return new JSONObject()
                .put("cargas", estado.getJSONArray("cargas"))
                .put("veiculos", estado.getJSONArray("veiculos"))
                .put("historico", historico)
                .put("viagem_aberta", aberta == null ? JSONObject.NULL
                        : new JSONObject().put("placa", aberta.get("placa")).put("km", aberta.get("km")));
    }

    private static JSONObject salvarKm(Map<String, String> p) throws JSONException {
        String motorista = p.get("motorista");
        JSONObject aberta = viagemAberta(motorista);
        int km = Integer.parseInt(p.get("km"));
        Date agora = new Date();
        String data = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(agora);
        String hora = new SimpleDateFormat("HH:mm:ss", Locale.US).format(agora);
        if ("inicial".equals(p.get("tipo"))) {
            if (aberta != null) return status("erro", "Já existe uma viagem em andamento.");
            estado.getJSONArray("viagens").put(new JSONObject().put("motorista", motorista).put("placa", p.get("placa"))
                    .put("km", String.valueOf(km)).put("km_final", "0").put("distancia", "0")
                    .put("data_inicio", data).put("hora_inicio", hora).put("data_termino", "").put("hora_termino", ""));
            return status("sucesso", "Viagem iniciada!");
        }
        if (aberta == null) return status("erro", "Nenhuma viagem em andamento.");
        int inicio = aberta.getInt("km");
        if (km < inicio) return status("erro", "KM final menor que o inicial (" + inicio + ").");
        aberta.put("km_final", String.valueOf(km)).put("distancia", String.valueOf(km - inicio))
                .put("data_termino", data).put("hora_termino", hora);
        return status("sucesso", "Viagem encerrada!");
    }

    private static JSONObject viagemAberta(String motorista) throws JSONException {
        for (JSONObject v : onde("viagens", "motorista", motorista)) {
            if (v.getString("data_termino").isEmpty()) return v;
        }
        return null;
    }

    // --- api_baixar_rota.php ---
    private static JSONObject baixarRota(String carga) throws JSONException {
        JSONObject c = primeiro("cargas", "carga", carga);
        if (c == null) return erro("Carga não encontrada");
        JSONArray pedidos = new JSONArray();
        JSONArray produtos = new JSONArray();
        for (JSONObject p : onde("pedidos", "carga", carga)) {
            pedidos.put(p);
            for (JSONObject pr : onde("produtos", "pedido", p.getString("numero_pedido"))) produtos.put(pr);
        }
        return new JSONObject().put("carga", c).put("pedidos", pedidos).put("produtos", produtos);
    }

    // --- api_sincronizacao.php ---
    private static JSONObject sincronizacaoDownload() throws JSONException {
        JSONArray cargas = new JSONArray();
        for (JSONObject c : linhas("cargas")) {
            JSONArray lista = new JSONArray();
            for (JSONObject p : onde("pedidos", "carga", c.getString("carga"))) {
                lista.put(new JSONObject(p.toString()).put("itens", new JSONArray(onde("produtos", "pedido", p.getString("numero_pedido")))));
            }
            cargas.put(new JSONObject().put("carga", c.get("carga")).put("status_", c.get("status_"))
                    .put("motorista", c.get("motorista")).put("pedidos_lista", lista));
        }
        return new JSONObject().put("cargas", cargas);
    }

    private static JSONObject sincronizacaoUpload(JSONObject json) throws JSONException {
        JSONArray dados = json.optJSONArray("dados");
        if (!json.optBoolean("sincronizar_entregas") || dados == null) {
            return new JSONObject().put("success", false).put("msg", "Requisição inválida");
        }
        int atualizados = 0;
        for (int i = 0; i < dados.length(); i++) {
            JSONObject d = dados.getJSONObject(i);
            estado.getJSONArray("assinaturas").put(new JSONObject().put("pedido", d.getString("pedido"))
                    .put("imagem", d.getString("imagem")).put("data_hora", d.getString("data_hora")));
            JSONObject pedido = primeiro("pedidos", "numero_pedido", d.getString("pedido"));
            if (pedido != null) { pedido.put("status_", "Entregue"); atualizados++; }
        }
        return new JSONObject().put("success", true).put("atualizados", atualizados);
    }

    // --- api_carregamento.php ---
    private static JSONObject listarCarregamento(String carga) throws JSONException {
        List<JSONObject> pedidos = onde("pedidos", "carga", carga);
        pedidos.sort((a, b) -> Integer.compare(a.optInt("ordem"), b.optInt("ordem")));
        JSONArray lista = new JSONArray();
        for (JSONObject p : pedidos) {
            JSONArray itens = new JSONArray();
            for (JSONObject pr : onde("produtos", "pedido", p.getString("numero_pedido"))) {
                itens.put(new JSONObject().put("codigo_produto", pr.get("codigo_produto")).put("descricao_produto", pr.get("descricao_produto")));
            }
            lista.put(new JSONObject(p.toString()).put("itens", itens));
        }
        return new JSONObject().put("pode_finalizar_carga", todosCarregados(pedidos)).put("pedidos", lista);
    }

    private static JSONObject finalizarCarga(String carga) throws JSONException {
        JSONObject c = primeiro("cargas", "carga", carga);
        if (c == null) return erro("Carga não encontrada");
        if (!todosCarregados(onde("pedidos", "carga", carga))) return erro("Ainda há pedidos não carregados.");
        c.put("status_", "Em rota");
        return new JSONObject().put("erro", false).put("msg", "Carga " + carga + " finalizada! Em rota.");
    }

    private static boolean todosCarregados(List<JSONObject> linhas) {
        if (linhas.isEmpty()) return false;
        for (JSONObject l : linhas) if (!"Carregado".equals(l.optString("status_"))) return false;
        return true;
    }

    // --- api_pedido_detalhe.php ---
    private static JSONObject dadosPedido(String numero) throws JSONException {
        JSONObject p = primeiro("pedidos", "numero_pedido", numero);
        if (p == null) return erro("Pedido não encontrado");
        return new JSONObject().put("pedido", p).put("produtos", new JSONArray(onde("produtos", "pedido", numero)));
    }

    private static JSONObject atualizarItem(Map<String, String> p) throws JSONException {
        for (JSONObject pr : onde("produtos", "pedido", p.get("pedido"))) {
            if (pr.getString("codigo_produto").equals(p.get("codigo_produto"))) {
                pr.put("status_", p.get("status")).put("observacoes", p.get("observacao"));
                return new JSONObject().put("erro", false).put("msg", "Item atualizado");
            }
        }
        return erro("Item não encontrado");
    }

    private static JSONObject finalizarPedido(String numero) throws JSONException {
        JSONObject p = primeiro("pedidos", "numero_pedido", numero);
        if (p == null) return erro("Pedido não encontrado");
        if (!todosCarregados(onde("produtos", "pedido", numero))) return erro("Há itens que ainda não foram carregados.");
        p.put("status_", "Carregado");
        boolean completa = todosCarregados(onde("pedidos", "carga", p.getString("carga")));
        return new JSONObject().put("erro", false).put("carga_completa", completa)
                .put("msg", completa ? "Todos os pedidos da carga " + p.getString("carga") + " foram carregados." : "Pedido " + numero + " carregado!");
    }

    // --- api_ponto.php ---
    private static JSONObject ultimoPonto(String usuario) throws JSONException {
        List<JSONObject> pontos = onde("pontos", "usuario", usuario);
        return new JSONObject().put("ultimo_tipo", pontos.isEmpty() ? "" : pontos.get(pontos.size() - 1).getString("tipo"));
    }

    private static JSONObject registrarPonto(Map<String, String> p) throws JSONException {
        String ultimo = ultimoPonto(p.get("usuario")).getString("ultimo_tipo");
        if (ultimo.equals(p.get("tipo"))) return status("erro", "O último ponto registrado já foi " + ultimo + ".");
        JSONObject ponto = new JSONObject();
        for (String campo : new String[]{"usuario", "tipo", "data_hora", "latitude", "longitude"}) ponto.put(campo, p.get(campo));
        estado.getJSONArray("pontos").put(ponto);
        return status("sucesso", "Ponto registrado");
    }

    private static JSONObject historicoPonto(String usuario) throws JSONException {
        JSONArray historico = new JSONArray();
        List<JSONObject> pontos = onde("pontos", "usuario", usuario);
        for (int i = pontos.size() - 1; i >= 0; i--) {
            historico.put(new JSONObject().put("tipo", pontos.get(i).get("tipo")).put("data_hora", pontos.get(i).get("data_hora")));
        }
        return new JSONObject().put("historico", historico);
    }

    // --- Auxiliares ---
    private static List<JSONObject> linhas(String tabela) throws JSONException {
        JSONArray arr = estado.getJSONArray(tabela);
        List<JSONObject> lista = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) lista.add(arr.getJSONObject(i));
        return lista;
    }

    private static List<JSONObject> onde(String tabela, String campo, String valor) throws JSONException {
        List<JSONObject> lista = new ArrayList<>();
        for (JSONObject l : linhas(tabela)) if (l.optString(campo).equals(valor)) lista.add(l);
        return lista;
    }

    private static JSONObject primeiro(String tabela, String campo, String valor) throws JSONException {
        List<JSONObject> lista = onde(tabela, campo, valor);
        return lista.isEmpty() ? null : lista.get(0);
    }

    private static JSONObject erro(String msg) throws JSONException {
        return new JSONObject().put("erro", true).put("msg", msg);
    }

    private static JSONObject status(String status, String msg) throws JSONException {
        return new JSONObject().put("status", status).put("msg", msg);
    }

    /** Corpo x-www-form-urlencoded do Volley (termina com '&' e não tem ordem fixa). */
    private static Map<String, String> formulario(String corpo) {
        Map<String, String> campos = new HashMap<>();
        for (String par : corpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual <= 0) continue;
            campos.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                    URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return campos;
    }
}
