/*
 * Shows one order's client and products and lets the user mark its loading as finished. The order
 * number comes in as the "pedido" intent extra. It is sent with an "acao" value in each POST to
 * the same endpoint. "get_dados" fills the header and builds a ProdutosAdapter, and
 * "finalizar_pedido" closes the order. Both requests go through the shared FilaRequisicoes queue.
 * After a successful finish the screen closes, either at once or after a non-cancelable dialog
 * when the server reports the whole load complete.
 */
package com.example.frotaconnect;

import android.app.AlertDialog;
import android.os.Bundle;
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

public class PedidoDetalheActivity extends AppCompatActivity {

    String URL_API = "https://frota-api.example/api/api_pedido_detalhe.php";

    /**
     * Defaults to the empty string. Opening the screen without the extra still sends requests,
     * with an empty "pedido" field, and shows the title "Pedido #".
     */
    String pedidoSelecionado = "";

    TextView txtTitulo, txtCliente;
    RecyclerView recycler;
    Button btnFinalizar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido_detalhe);

        if (getIntent().hasExtra("pedido")) {
            pedidoSelecionado = getIntent().getStringExtra("pedido");
        }

        txtTitulo = findViewById(R.id.txtTituloPedido);
        txtCliente = findViewById(R.id.txtClientePedido);
        recycler = findViewById(R.id.recyclerProdutos);
        btnFinalizar = findViewById(R.id.btnFinalizarPedido);

        // A RecyclerView draws nothing without a layout manager. This one stacks the products
        // vertically.
        recycler.setLayoutManager(new LinearLayoutManager(this));
        txtTitulo.setText("Pedido #" + pedidoSelecionado);

        // Botão Finalizar Carga
        btnFinalizar.setOnClickListener(v -> finalizarPedido());

        // Loading starts immediately. The list stays empty until a successful reply sets the
        // adapter.
        carregarDados();
    }

    private void carregarDados() {
        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);

                        // Here an absent "erro" means success, and getString("msg") throws if the
                        // message is missing; that exception lands in the catch below, which shows
                        // "Erro resposta".
                        if (json.has("erro") && json.getBoolean("erro")) {
                            Toast.makeText(this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Atualiza Cabeçalho
                        JSONObject pedido = json.getJSONObject("pedido");
                        // getString throws if cliente_nome or cidade is missing. That also ends in
                        // the "Erro resposta" toast and leaves the product list unset.
                        txtCliente.setText(pedido.getString("cliente_nome") + "\n" + pedido.getString("cidade"));

                        // Processa Itens para a lista
                        JSONArray jsonArray = json.getJSONArray("produtos");
                        List<ProdutosAdapter.Produto> lista = new ArrayList<>();

                        // codigo_produto, descricao_produto and quantidade use getString, so a
                        // single malformed product aborts the whole list. getString also turns a
                        // numeric quantidade such as 3 into "3". status_ and observacoes fall back
                        // to empty strings.
                        for (int i=0; i<jsonArray.length(); i++) {
                            JSONObject p = jsonArray.getJSONObject(i);

                            // Cria o objeto com os dados do servidor
                            ProdutosAdapter.Produto prod = new ProdutosAdapter.Produto(
                                    p.getString("codigo_produto"),
                                    p.getString("descricao_produto"),
                                    p.getString("quantidade"),
                                    p.optString("status_", ""),
                                    p.optString("observacoes", "")
                            );

                            lista.add(prod);
                        }

                        // Each successful load builds a new adapter that replaces any earlier one.
                        // The order number is handed over along with the list.
                        ProdutosAdapter adapter = new ProdutosAdapter(
                                PedidoDetalheActivity.this,
                                lista,
                                pedidoSelecionado
                        );

                        recycler.setAdapter(adapter);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Erro resposta", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Erro de conexão", Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("acao", "get_dados");
                params.put("pedido", pedidoSelecionado);
                return params;
            }
        };
        FilaRequisicoes.get(this).add(request);
    }

    // --- LÓGICA DE FINALIZAR CARGA (COM PROTEÇÃO CONTRA ERRO DE JSON) ---
    private void finalizarPedido() {
        // Desabilita o botão para evitar cliques duplos
        btnFinalizar.setEnabled(false);
        btnFinalizar.setText("Processando...");

        // Same endpoint and "pedido" field as carregarDados; only the "acao" value selects the
        // operation.
        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    try {
                        // Tenta ler a resposta como JSON
                        JSONObject json = new JSONObject(response);

                        // Se o campo "erro" não existir, assume false
                        if (!json.optBoolean("erro", false)) { // Se erro for false
                            // Unlike LoginActivity, where a missing "erro" means failure, here a
                            // missing "erro" means success. optString returns an empty string when
                            // "msg" is absent, so the toast or dialog can be blank.
                            String msg = json.optString("msg");

                            // carga_completa picks the outcome. When it is true, a dialog appears
                            // that can only be left through OK, which finishes the activity. When
                            // it is false or absent, a toast is shown and the activity finishes at
                            // once. On both paths the button stays disabled, since the screen is
                            // closing.
                            if (json.optBoolean("carga_completa", false)) {
                                // ✅ CARGA COMPLETA
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle("🚛 Carga Completa!");
                                builder.setMessage(msg);
                                builder.setPositiveButton("OK", (dialog, which) -> finish());
                                builder.setCancelable(false);
                                builder.show();
                            } else {
                                // Sucesso simples
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            // Erro reportado pelo servidor
                            Toast.makeText(this, "Erro: " + json.optString("msg"), Toast.LENGTH_LONG).show();
                            // Reabilita o botão para tentar novamente depois
                            btnFinalizar.setEnabled(true);
                            // The same label is restored on all three failure paths in this
                            // method, so changing the text means changing it in each place.
                            btnFinalizar.setText("✅ Finalizar Carregamento");
                        }

                    } catch (Exception e) {
                        // Any unreadable reply lands here, such as a body that isn't JSON, and the
                        // button is re-enabled so the user can retry.
                        e.printStackTrace();
                        Toast.makeText(this, "Erro resposta", Toast.LENGTH_SHORT).show();

                        // Reabilita o botão
                        btnFinalizar.setEnabled(true);
                        btnFinalizar.setText("✅ Finalizar Carregamento");
                    }
                },
                error -> {
                    Toast.makeText(this, "Erro de conexão", Toast.LENGTH_SHORT).show();
                    btnFinalizar.setEnabled(true);
                    btnFinalizar.setText("✅ Finalizar Carregamento");
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("acao", "finalizar_pedido");
                params.put("pedido", pedidoSelecionado);
                return params;
            }
        };
        FilaRequisicoes.get(this).add(request);
    }
}
