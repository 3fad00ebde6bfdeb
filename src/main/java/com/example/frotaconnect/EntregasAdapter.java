/*
 * Binds a list of PedidosAdapter.Pedido objects into expandable delivery cards, using the same
 * item_pedido_expandivel layout and model as PedidosAdapter. Each bind fills the text fields,
 * chooses the action button from the status, and rebuilds the product panel when the order is
 * expanded. Orders whose status is exactly "Entregue" or "Finalizado" get a button that opens a
 * PDF receipt. Any other status opens EntregaDetalheActivity with the order number, the client and
 * the joined address. The expandido flag is stored on each Pedido, so the open or closed state
 * survives view recycling.
 */
package com.example.frotaconnect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class EntregasAdapter extends RecyclerView.Adapter<EntregasAdapter.ViewHolder> {
    private Context context;
    /**
     * The caller's list is kept by reference, so the adapter and the caller share the same Pedido
     * objects, and an expandido flag toggled here is visible to the caller too.
     */
    private List<PedidosAdapter.Pedido> lista;

    public EntregasAdapter(Context context, List<PedidosAdapter.Pedido> lista) {
        this.context = context;
        this.lista = lista;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself while the
        // row still takes its layout params from the parent.
        View view = LayoutInflater.from(context).inflate(R.layout.item_pedido_expandivel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PedidosAdapter.Pedido p = lista.get(position);

        // --- 1. DADOS BÁSICOS ---
        holder.txtNumero.setText("Pedido " + p.numero);
        holder.txtCliente.setText(p.cliente);
        // For example, endereco "Rua A" and cidade "Campinas" become "Rua A - Campinas". The same
        // joined string is sent as the "endereco" extra further down.
        holder.txtEndereco.setText(p.endereco + " - " + p.cidade);
        holder.txtStatus.setText(p.status);

        // --- 2. BOTÃO DE AÇÃO (VER PDF ou INICIAR ENTREGA) ---
        // Verifica se já foi entregue para mudar o botão
        if ("Entregue".equals(p.status) || "Finalizado".equals(p.status)) {

            // The status check is a case-sensitive exact match, so a lowercase "entregue" falls
            // through to the Iniciar Entrega branch.
            holder.btnAcao.setText("📄 Ver Pedido (PDF)");
            holder.btnAcao.setBackgroundColor(Color.parseColor("#7F8C8D")); // Cinza (discreto)

            // Both branches set the text, the color and the listener, because a recycled holder
            // keeps whatever the previous bind left on the button.
            holder.btnAcao.setOnClickListener(v -> {
                // Monta o link do PDF
                String urlPdf = "https://frota-api.example/comprovantes/entrega_" + p.numero + ".pdf";

                // The link is built from the order number alone, and the MIME type asks the system
                // for an app that can show PDFs.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(urlPdf), "application/pdf");
                // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the user
                // leaves it.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                // When no app handles the PDF type, startActivity throws. The catch then retries
                // with a plain VIEW intent without a MIME type, so a browser can take the link.
                try {
                    context.startActivity(i);
                } catch (Exception e) {
                    // Fallback para navegador se não tiver leitor de PDF
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPdf));
                    context.startActivity(browser);
                }
            });

        } else {
            // Se não foi entregue ainda, mostra o botão para INICIAR
            holder.btnAcao.setText("Iniciar Entrega");
            holder.btnAcao.setBackgroundColor(Color.parseColor("#27AE60")); // Verde

            holder.btnAcao.setOnClickListener(v -> {
                Intent intent = new Intent(context, EntregaDetalheActivity.class);
                intent.putExtra("pedido", p.numero);
                intent.putExtra("cliente", p.cliente);
                intent.putExtra("endereco", p.endereco + " - " + p.cidade);
                context.startActivity(intent);
            });
        }

        // --- 3. CONFIGURAÇÃO DO EXPANSÍVEL (Lógica Visual) ---
        // Garante que o painel de itens apareça só se clicado
        holder.layoutItens.setVisibility(p.expandido ? View.VISIBLE : View.GONE);
        holder.btnExpandir.setText(p.expandido ? "Fechar Produtos ▲" : "Expandir Produtos ▼");

        // Evento de clique para expandir/recolher
        holder.btnExpandir.setOnClickListener(v -> {
            // The flag is flipped on the model rather than on the view, which is what keeps the
            // state across recycling. notifyItemChanged reruns onBindViewHolder for this row,
            // which reapplies visibility and the label and rebuilds the item list.
            p.expandido = !p.expandido;
            notifyItemChanged(position);
        });

        // --- 4. PREENCHE A LISTA DE PRODUTOS (DENTRO DO PAINEL) ---
        if (p.expandido) {
            // A recycled holder may still contain the rows from an earlier bind, so the panel is
            // cleared first. Without this, the header and the items would pile up on each toggle.
            holder.layoutItens.removeAllViews();

            // Cabeçalho da lista de produtos
            TextView header = new TextView(context);
            header.setText("CÓDIGO | DESCRIÇÃO");
            header.setTypeface(null, Typeface.BOLD);
            holder.layoutItens.addView(header);

            // Lista os produtos
            for (PedidosAdapter.ItemPedido item : p.itens) {
                // One TextView is created per ItemPedido on every expanded bind. An order with 3
                // items gives 4 children: the header plus 3 rows. An empty itens list leaves only
                // the header.
                TextView tv = new TextView(context);
                tv.setText("• " + item.codigo + " - " + item.descricao);
                tv.setPadding(0, 5, 0, 5);
                holder.layoutItens.addView(tv);
            }
        }
    }

    @Override
    public int getItemCount() { return lista.size(); }

    /**
     * Looks each view up once per inflated row, so later binds don't repeat findViewById. It uses
     * the same ids as PedidosAdapter's holder, because both inflate the same layout.
     */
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
}
