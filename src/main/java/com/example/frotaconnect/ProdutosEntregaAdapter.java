/*
 * RecyclerView adapter for the items of one order during delivery, with one row per ItemEntrega
 * showing description, quantity, code, an observation box and two status buttons. The
 * Descarregando and Entregue buttons set the item's status in the caller's list, repaint the
 * buttons and send the change. The save button sends the note with the status unchanged. Every
 * send goes through salvarItemAPI, which first copies the note text into the item and then POSTs
 * an atualizar_item request with the order id given to the constructor. Replies are ignored unless
 * the network fails, which shows a toast.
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

public class ProdutosEntregaAdapter extends RecyclerView.Adapter<ProdutosEntregaAdapter.ViewHolder> {

    private Context context;
    /**
     * The caller's list is used directly, and the item objects in it are changed in place when
     * status or note changes.
     */
    private List<EntregaDetalheActivity.ItemEntrega> lista;
    private String pedidoId;
    private String URL_API = "https://servidor.example/api/api_pedido_detalhe.php";

    public ProdutosEntregaAdapter(Context context, List<EntregaDetalheActivity.ItemEntrega> lista, String pedidoId) {
        this.context = context;
        this.lista = lista;
        this.pedidoId = pedidoId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_produto_entrega, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EntregaDetalheActivity.ItemEntrega item = lista.get(position);

        holder.txtNome.setText(item.descricao);
        holder.txtQtd.setText(item.quantidade);
        holder.txtCodigo.setText("Cód: " + item.codigo);
        // Since salvarItemAPI stores the note on every send, including status clicks, a rebound
        // row shows the last text that was sent.
        holder.editObs.setText(item.observacao);

        // PINTA OS BOTÕES CONFORME STATUS DO ITEM
        atualizarVisualBotoes(holder, item.status);

        // CLIQUE: DESCARREGANDO (Laranja)
        holder.btnDescarregando.setOnClickListener(v -> {
            // Listeners are replaced on each bind, so the captured item and holder always match
            // the row's current position.
            item.status = "Descarregando";
            atualizarVisualBotoes(holder, "Descarregando");
            salvarItemAPI(item, holder.editObs.getText().toString());
        });

        // CLIQUE: ENTREGUE (Verde)
        holder.btnEntregue.setOnClickListener(v -> {
            item.status = "Entregue";
            atualizarVisualBotoes(holder, "Entregue");
            salvarItemAPI(item, holder.editObs.getText().toString());
        });

        // SALVAR OBS
        holder.btnSalvar.setOnClickListener(v -> {
            // Sends the status unchanged; an item that never had one sends it empty.
            salvarItemAPI(item, holder.editObs.getText().toString());
            // This toast appears before the server replies; if the request later fails, the error
            // toast follows it.
            Toast.makeText(context, "Item salvo!", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Resetting both buttons first is needed because holders are reused; without it, a row could
     * keep another item's highlight.
     */
    private void atualizarVisualBotoes(ViewHolder holder, String status) {
        // Reseta (Branco e Cinza)
        holder.btnDescarregando.setBackgroundColor(Color.WHITE);
        holder.btnDescarregando.setTextColor(Color.parseColor("#666666"));
        holder.btnEntregue.setBackgroundColor(Color.WHITE);
        holder.btnEntregue.setTextColor(Color.parseColor("#666666"));

        if ("Descarregando".equals(status)) {
            holder.btnDescarregando.setBackgroundColor(Color.parseColor("#FFF7ED")); // Fundo Laranja Claro
            holder.btnDescarregando.setTextColor(Color.parseColor("#C2410C"));
        }
        else if ("Entregue".equals(status)) {
            holder.btnEntregue.setBackgroundColor(Color.parseColor("#DCFCE7")); // Fundo Verde Claro
            holder.btnEntregue.setTextColor(Color.parseColor("#15803D"));
        }
    }

    private void salvarItemAPI(EntregaDetalheActivity.ItemEntrega item, String obsTexto) {
        // The note is stored on the item before the request is queued, so it stays in the list
        // even if the request then fails.
        item.observacao = obsTexto; // Atualiza local

        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {},
                error -> {
                    Toast.makeText(context, "Erro ao salvar item", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("acao", "atualizar_item");
                p.put("pedido", pedidoId); // ID do pedido recebido no construtor
                p.put("codigo_produto", item.codigo);
                // A status of null is sent as an empty string.
                p.put("status", item.status != null ? item.status : "");
                p.put("observacao", obsTexto);
                return p;
            }
        };
        FilaRequisicoes.get(context).add(request);
    }

    @Override
    public int getItemCount() { return lista.size(); }

    /**
     * Holds the row's views, found once per inflated layout, so each bind reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNome, txtQtd, txtCodigo;
        Button btnDescarregando, btnEntregue;
        EditText editObs;
        ImageButton btnSalvar;

        public ViewHolder(View itemView) {
            super(itemView);
            txtNome = itemView.findViewById(R.id.txtNomeProduto);
            txtQtd = itemView.findViewById(R.id.txtQtdProduto);
            txtCodigo = itemView.findViewById(R.id.txtCodigoProduto);
            btnDescarregando = itemView.findViewById(R.id.btnDescarregando);
            btnEntregue = itemView.findViewById(R.id.btnEntregue);
            editObs = itemView.findViewById(R.id.editObsItem);
            btnSalvar = itemView.findViewById(R.id.btnSalvarItem);
        }
    }
}
