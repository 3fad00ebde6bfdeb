/*
 * Shows the orders of one load fetched from the server and lets the user close that load. onCreate
 * reads the role and name from the "SessaoUsuario" preferences and the load name from the "carga"
 * intent extra. onResume and the refresh button post acao=listar. That response decides whether
 * the finish button is visible and fills the list with a new PedidosAdapter. The finish button
 * posts acao=finalizar_carga and disables itself while it waits. On success the activity closes;
 * otherwise the button is enabled again.
 */
package com.example.frotaconnect;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarregamentoActivity extends AppCompatActivity {
    RecyclerView recyclerPedidos;
    Button btnFinalizarCarga, btnAtualizarLista;
    TextView txtTituloCarga;

    /**
     * Stays empty when the intent has no "carga" extra. In that case the title reads "Carga: " and
     * both requests send an empty carga parameter.
     */
    String cargaSelecionada = "";
    String URL_API = "https://servidor.example/api/api_carregamento.php";
    /**
     * The same "motorista" value is the preference default below, so a missing "funcao" key still
     * sends motorista.
     */
    String funcaoUsuario = "motorista";
    String nomeUsuario = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carregamento);

        SharedPreferences prefs = getSharedPreferences("SessaoUsuario", MODE_PRIVATE);
        funcaoUsuario = prefs.getString("funcao", "motorista");

        // Nome do usuário, enviado ao servidor junto com a listagem
        nomeUsuario = prefs.getString("nome", "");

        if (getIntent().hasExtra("carga")) {
            cargaSelecionada = getIntent().getStringExtra("carga");
        }

        txtTituloCarga = findViewById(R.id.txtTituloCarga);
        recyclerPedidos = findViewById(R.id.recyclerPedidos);
        btnFinalizarCarga = findViewById(R.id.btnFinalizarCarga);
        btnAtualizarLista = findViewById(R.id.btnAtualizarLista);

        recyclerPedidos.setLayoutManager(new LinearLayoutManager(this));
        txtTituloCarga.setText("Carga: " + cargaSelecionada);

        btnFinalizarCarga.setOnClickListener(v -> finalizarCarga());
        btnAtualizarLista.setOnClickListener(v -> { Toast.makeText(this, "Atualizando...", Toast.LENGTH_SHORT).show(); buscarPedidos(); });
    }

    /**
     * onResume also runs right after onCreate, so this one call does the first load and reloads
     * the list each time the screen comes back into view.
     */
    @Override protected void onResume() { super.onResume(); buscarPedidos(); }

    private void buscarPedidos() {
        // Volley runs this listener on the main thread, so it can change views directly.
        StringRequest request = new StringRequest(Request.Method.POST, URL_API, response -> {
            try {
                JSONObject json = new JSONObject(response);

                // A missing or non-boolean "pode_finalizar_carga" counts as false and hides the
                // button, so the server decides who may finish the load.
                boolean podeFinalizar = json.optBoolean("pode_finalizar_carga", false);
                if (podeFinalizar) btnFinalizarCarga.setVisibility(View.VISIBLE);
                else btnFinalizarCarga.setVisibility(View.GONE);

                // getJSONArray and the getString calls below throw when a key is missing. One bad
                // order drops the whole list into the catch, and the previous adapter stays on
                // screen.
                JSONArray pedidosJson = json.getJSONArray("pedidos");
                List<PedidosAdapter.Pedido> listaPedidos = new ArrayList<>();

                for (int i = 0; i < pedidosJson.length(); i++) {
                    JSONObject p = pedidosJson.getJSONObject(i);
                    List<PedidosAdapter.ItemPedido> listaItens = new ArrayList<>();
                    JSONArray itensJson = p.getJSONArray("itens");
                    for (int j = 0; j < itensJson.length(); j++) {
                        JSONObject item = itensJson.getJSONObject(j);
                        listaItens.add(new PedidosAdapter.ItemPedido(item.getString("codigo_produto"), item.getString("descricao_produto")));
                    }

                    // ordem is read as a string, and status_ falls back to "Pendente" when the
                    // server leaves it out.
                    listaPedidos.add(new PedidosAdapter.Pedido(
                            p.getString("ordem"), p.getString("numero_pedido"), p.getString("cliente_nome"),
                            p.getString("endereco"), p.getString("cidade"), p.optString("status_", "Pendente"), listaItens
                    ));
                }

                // Each refresh replaces the adapter instead of updating the old one, so scroll
                // position is not kept.
                PedidosAdapter adapter = new PedidosAdapter(this, listaPedidos);

                recyclerPedidos.setAdapter(adapter);

            } catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Erro ao processar dados", Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(this, "Erro de Conexão", Toast.LENGTH_SHORT).show()) {
            // Sent as form fields. The role and user name go only with the listing, so the server
            // can filter the orders and set pode_finalizar_carga.
            @Override protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("acao", "listar");
                params.put("carga", cargaSelecionada);
                params.put("funcao_usuario_app", funcaoUsuario); // Manda funcao

                // Manda o nome do usuário
                params.put("nome_usuario", nomeUsuario);

                return params;
            }
        };
        FilaRequisicoes.get(this).add(request);
    }

    private void finalizarCarga() {
        // Disabling before sending stops a second tap from queuing a duplicate request. The error
        // flag, parse and network failure paths below each enable the button again and restore its
        // label.
        btnFinalizarCarga.setEnabled(false);
        btnFinalizarCarga.setText("Enviando...");
        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // If "erro" is absent it counts as success, so the message is shown and
                        // the activity finishes.
                        if(!json.optBoolean("erro", false)) {
                            Toast.makeText(this, json.optString("msg"), Toast.LENGTH_LONG).show(); finish();
                        } else {
                            Toast.makeText(this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                            btnFinalizarCarga.setEnabled(true); btnFinalizarCarga.setText("🚀 Finalizar Carga");
                        }
                    } catch(Exception e) { Toast.makeText(this, "Erro ao processar dados", Toast.LENGTH_SHORT).show(); btnFinalizarCarga.setEnabled(true); btnFinalizarCarga.setText("🚀 Finalizar Carga"); }
                }, error -> { Toast.makeText(this, "Erro de conexão", Toast.LENGTH_SHORT).show(); btnFinalizarCarga.setEnabled(true); btnFinalizarCarga.setText("🚀 Finalizar Carga"); }) {
            // Only the action and the load name are sent here, with no user role or name.
            @Override protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("acao", "finalizar_carga");
                params.put("carga", cargaSelecionada);
                return params;
            }
        };
        FilaRequisicoes.get(this).add(request);
    }
}
