/*
 * RecyclerView adapter for the products of one order during loading, with one row per Produto
 * showing name, quantity, code, an observation box and two status buttons. Clicking a status
 * button, or the save button for the note, changes the Produto inside the list the caller passed
 * in, repaints the buttons, and POSTs an atualizar_item request tagged with the order id given to
 * the constructor. Because the changes live in the list objects, a row that is recycled and bound
 * again shows the latest status and saved note. Successful replies are ignored; only network
 * errors are reported with a toast.
 */
package com.example.frotaconnect;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProdutosAdapter extends RecyclerView.Adapter<ProdutosAdapter.ViewHolder> {

    private Context context;
    /**
     * This is the caller's list itself, used directly, so the caller must notify the adapter after
     * adding or removing items.
     */
    private List<Produto> lista;
    private String URL_API = "https://servidor.example/api/api_pedido_detalhe.php";

    // ID do pedido atual
    private String pedidoId;

    /**
     * All fields are strings. Only the exact values "Carregando" and "Carregado" highlight a
     * button; any other status, including null, leaves both buttons neutral.
     */
    public static class Produto {
        String codigo, nome, qtd, status, obs;
        public Produto(String c, String n, String q, String s, String o) {
            this.codigo = c; this.nome = n; this.qtd = q; this.status = s; this.obs = o;
        }
    }

    // Recebe o pedidoId
    public ProdutosAdapter(Context context, List<Produto> lista, String pedidoId) {
        this.context = context;
        this.lista = lista;
        this.pedidoId = pedidoId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_produto_carregamento, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Produto p = lista.get(position);

        holder.txtNome.setText(p.nome);
        holder.txtQtd.setText(p.qtd);
        holder.txtCodigo.setText("Cód: " + p.codigo);
        // Status clicks send the text currently in this box but do not copy it into p.obs, so
        // after a rebind the box shows the last note saved with the save button.
        holder.editObs.setText(p.obs);

        // PINTURA INICIAL
        atualizarCoresBotoes(holder, p.status);

        // CLIQUE: "Carregando" (Azul)
        holder.btnCarregando.setOnClickListener(v -> {
            // Listeners are set again on every bind, so the captured p and holder always belong to
            // the item now shown in this recycled row.
            p.status = "Carregando";
            atualizarCoresBotoes(holder, "Carregando");
            enviarAtualizacao(p, holder.editObs.getText().toString()); // Envia status
        });

        // CLIQUE: "Carregado" (Verde)
        holder.btnCarregado.setOnClickListener(v -> {
            p.status = "Carregado";
            atualizarCoresBotoes(holder, "Carregado");
            enviarAtualizacao(p, holder.editObs.getText().toString()); // Envia status
        });

        // CLIQUE: Salvar Obs
        holder.btnSalvarObs.setOnClickListener(v -> {
            p.obs = holder.editObs.getText().toString();
            enviarAtualizacao(p, p.obs);
            // The toast appears as soon as the request is queued, before any reply; a failure
            // shows the error toast afterward.
            Toast.makeText(context, "Observação salva!", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Both buttons are reset to white and gray before one is highlighted, since a recycled holder
     * can still carry the colors of a different product.
     */
    private void atualizarCoresBotoes(ViewHolder holder, String status) {
        holder.btnCarregando.setBackgroundColor(Color.WHITE);
        holder.btnCarregando.setTextColor(Color.parseColor("#666666"));
        holder.btnCarregado.setBackgroundColor(Color.WHITE);
        holder.btnCarregado.setTextColor(Color.parseColor("#666666"));

        if ("Carregando".equals(status)) {
            holder.btnCarregando.setBackgroundColor(Color.parseColor("#DBEAFE")); // Azul claro
            holder.btnCarregando.setTextColor(Color.parseColor("#1E40AF"));
        } else if ("Carregado".equals(status)) {
            holder.btnCarregado.setBackgroundColor(Color.parseColor("#DCFCE7")); // Verde claro
            holder.btnCarregado.setTextColor(Color.parseColor("#15803D"));
        }
    }

    /**
     * The status sent is read from p and the note comes from novaObs, so a status click also sends
     * whatever note text is currently typed.
     */
    private void enviarAtualizacao(Produto p, String novaObs) {
        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {},
                error -> Toast.makeText(context, "Erro ao salvar item", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("acao", "atualizar_item");

                params.put("pedido", pedidoId); // O ID do pedido atual
                params.put("codigo_produto", p.codigo); // O código do produto
                params.put("status", p.status);
                params.put("observacao", novaObs);

                return params;
            }
        };
        FilaRequisicoes.get(context).add(request);
    }

    @Override
    public int getItemCount() { return lista.size(); }

    /**
     * Caches the row's views, looked up by id once per inflated layout, so binding does not search
     * the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNome, txtQtd, txtCodigo;
        Button btnCarregando, btnCarregado;
        EditText editObs;
        ImageButton btnSalvarObs;

        public ViewHolder(View itemView) {
            super(itemView);
            txtNome = itemView.findViewById(R.id.txtNomeProduto);
            txtQtd = itemView.findViewById(R.id.txtQtdProduto);
            txtCodigo = itemView.findViewById(R.id.txtCodigoProduto);
            btnCarregando = itemView.findViewById(R.id.btnStatusCarregando);
            btnCarregado = itemView.findViewById(R.id.btnStatusCarregado);
            editObs = itemView.findViewById(R.id.editObs);
            btnSalvarObs = itemView.findViewById(R.id.btnSalvarObs);
        }
    }
}
