/*
 * Renders loading orders as expandable cards and defines the Pedido and ItemPedido models, which
 * EntregasAdapter also uses. Each bind fills the text fields and labels the action button by
 * status. When the order's expandido flag is set, it also rebuilds the panel that lists the
 * products. Whatever the status, the action button opens PedidoDetalheActivity with the order
 * number as the "pedido" extra. Toggling expandido on the Pedido and calling notifyItemChanged
 * makes the next bind redraw the row in its new state.
 */
package com.example.frotaconnect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PedidosAdapter extends RecyclerView.Adapter<PedidosAdapter.ViewHolder> {
    private Context context;
    private List<Pedido> lista;

    public PedidosAdapter(Context context, List<Pedido> lista) {
        this.context = context;
        this.lista = lista;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_pedido_expandivel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Pedido p = lista.get(position);

        // For example, sequencia "2" and numero "1050" give "2 - Pedido 1050".
        holder.txtNumero.setText(p.sequencia + " - Pedido " + p.numero);
        holder.txtCliente.setText("Cliente: " + p.cliente);
        holder.txtEndereco.setText(p.endereco + " - " + p.cidade);
        holder.txtStatus.setText("Status: " + p.status);

        // --- LÓGICA DO BOTÃO DE AÇÃO (Iniciar vs Conferir) ---
        // Se o pedido já foi "Carregado", o botão muda para "Conferir"
        if ("Carregado".equals(p.status)) {
            // Only the exact status "Carregado" switches to the Conferir label. Both labels lead
            // to the same screen, because the listener below ignores the status.
            holder.btnAcao.setText("Conferir Carregamento");
            holder.btnAcao.setBackgroundColor(Color.parseColor("#27AE60")); // Verde
        } else {
            holder.btnAcao.setText("Iniciar Carregamento");
            holder.btnAcao.setBackgroundColor(Color.parseColor("#3498DB")); // Azul
        }

        // The listener is replaced on every bind, so a recycled row never opens the previous
        // order.
        holder.btnAcao.setOnClickListener(v -> {
            Intent intent = new Intent(context, PedidoDetalheActivity.class);
            intent.putExtra("pedido", p.numero);
            context.startActivity(intent);
        });

        // --- LÓGICA DE EXPANDIR A LISTA DE PRODUTOS ---
        // Controla a visibilidade da lista
        holder.layoutItens.setVisibility(p.expandido ? View.VISIBLE : View.GONE);
        holder.btnExpandir.setText(p.expandido ? "Fechar Produtos ▲" : "Expandir Produtos ▼");

        holder.btnExpandir.setOnClickListener(v -> {
            // The state lives on the model, and the rebind that notifyItemChanged triggers applies
            // visibility, the label and the rebuilt rows together.
            p.expandido = !p.expandido;
            notifyItemChanged(position);
        });

        // Só cria os textos se estiver aberto
        if (p.expandido) {
            holder.layoutItens.removeAllViews(); // Limpa para não duplicar

            // Cabeçalho da lista pequena
            TextView header = new TextView(context);
            header.setText("CÓDIGO | DESCRIÇÃO");
            header.setTypeface(null, Typeface.BOLD);
            // Bottom padding of 10 separates the header from the first product row.
            header.setPadding(0,0,0,10);
            holder.layoutItens.addView(header);

            for (ItemPedido item : p.itens) {
                TextView tv = new TextView(context);
                // Aqui está a lista dos produtos
                tv.setText("• " + item.codigo + " - " + item.descricao);
                tv.setPadding(0, 5, 0, 5);
                // setTextSize with a single argument uses sp, so the product rows follow the
                // user's font-size setting.
                tv.setTextSize(12);
                holder.layoutItens.addView(tv);
            }
        }
    }

    @Override
    public int getItemCount() { return lista.size(); }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNumero, txtCliente, txtEndereco, txtStatus;
        Button btnExpandir, btnAcao;
        LinearLayout layoutItens;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtNumero = itemView.findViewById(R.id.txtNumeroPedido);
            txtCliente = itemView.findViewById(R.id.txtCliente);
            txtEndereco = itemView.findViewById(R.id.txtEndereco);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            btnExpandir = itemView.findViewById(R.id.btnExpandir);
            btnAcao = itemView.findViewById(R.id.btnAcao);
            layoutItens = itemView.findViewById(R.id.layoutItens);
        }
    }

    /**
     * Plain data holder filled by the caller from server data. Its fields are package-private and
     * mutable. expandido starts false and is the only field the adapters write.
     */
    public static class Pedido {
        String sequencia, numero, cliente, endereco, cidade, status;
        List<ItemPedido> itens;
        boolean expandido = false;

        /**
         * All six text parameters are Strings in the order sequence, number, client, address,
         * city, status, so swapped arguments compile without error and simply show in the wrong
         * fields.
         */
        public Pedido(String q, String n, String c, String e, String cid, String s, List<ItemPedido> i) {
            sequencia = q; numero = n; cliente = c; endereco = e; cidade = cid; status = s; itens = i;
        }
    }

    /**
     * Holds one product's code and description, shown in the panel as "• codigo - descricao".
     */
    public static class ItemPedido {
        String codigo, descricao;
        public ItemPedido(String c, String d) { codigo = c; descricao = d; }
    }
}
