package com.example.frotaconnect;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the orders of one load from the local database only, split into pending and delivered
 * lists. It works offline and shows whatever the last download saved.
 */
public class EntregasActivity extends AppCompatActivity {
    RecyclerView recyclerPendentes, recyclerEntregues;
    TextView txtTitulo;
    DatabaseHelper dbHelper;
    /**
     * Left empty when no "carga" extra arrives. The query then matches only rows whose carga is an
     * empty string.
     */
    String cargaId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entregas);

        dbHelper = new DatabaseHelper(this);

        if (getIntent().hasExtra("carga")) {
            cargaId = getIntent().getStringExtra("carga");
        }

        txtTitulo = findViewById(R.id.txtTituloCarga);
        recyclerPendentes = findViewById(R.id.recyclerPendentes);
        recyclerEntregues = findViewById(R.id.recyclerEntregues);

        // Configura os dois recicladores (Pendentes e Entregues) para exibir itens em lista vertical.
        recyclerPendentes.setLayoutManager(new LinearLayoutManager(this));
        recyclerEntregues.setLayoutManager(new LinearLayoutManager(this));
        txtTitulo.setText("Carga: " + cargaId);

        carregarEntregasOffline();
    }

    /**
     * This also runs right after onCreate, so the first open reads the database twice. Later
     * returns reload changes made on other screens.
     */
    @Override protected void onResume() { super.onResume(); carregarEntregasOffline(); }

    // ==========================================================================================
    //    CARREGAMENTO DOS DADOS (LISTA DE PENDENTES E ENTREGUES)
    //    Método responsável por buscar todos os pedidos associados à carga selecionada diretamente no SQLite.
    //    Busca Local: Faz uma consulta SELECT * FROM pedidos WHERE carga = ?
    //    Conversão de Dados: Converte as linhas do banco para objetos PedidosAdapter.Pedido.
    //    Separação: Distribui os pedidos em duas listas: listaPendentes e listaEntregues com base na coluna status_.
    // ==========================================================================================
    private void carregarEntregasOffline() {
        List<PedidosAdapter.Pedido> listaPendentes = new ArrayList<>();
        List<PedidosAdapter.Pedido> listaEntregues = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // An error on any row aborts the whole load and leaves both lists as they were.
        try {
            // 1. Busca Pedidos
            Cursor cursor = db.rawQuery("SELECT * FROM pedidos WHERE carga = ? ORDER BY ordem ASC", new String[]{cargaId});

            if (cursor.moveToFirst()) {
                do {
                    // ordem is an INTEGER column read as text, so 3 becomes "3". The ORDER BY
                    // sorts numerically because the column holds integers.
                    String numOrdem = cursor.getString(cursor.getColumnIndexOrThrow("ordem"));
                    String numPedido = cursor.getString(cursor.getColumnIndexOrThrow("numero_pedido"));
                    String cliente = cursor.getString(cursor.getColumnIndexOrThrow("cliente_nome"));
                    String endereco = cursor.getString(cursor.getColumnIndexOrThrow("endereco"));
                    String cidade = cursor.getString(cursor.getColumnIndexOrThrow("cidade"));
                    String status = cursor.getString(cursor.getColumnIndexOrThrow("status_"));

                    // 2. Busca os produtos deste pedido
                    List<PedidosAdapter.ItemPedido> itens = buscarItensDoPedido(db, numPedido);

                    // 3. Cria o objeto já com os produtos
                    PedidosAdapter.Pedido pedidoObj = new PedidosAdapter.Pedido(
                            numOrdem, numPedido, cliente, endereco, cidade, status, itens);

                    // This is a case-insensitive match on two values. Any other status, including
                    // null, lands in the pending list.
                    if ("Entregue".equalsIgnoreCase(status) || "Finalizado".equalsIgnoreCase(status)) {
                        listaEntregues.add(pedidoObj);
                    } else {
                        listaPendentes.add(pedidoObj);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Cria os adapters e preenche as duas listas visuais com os dados extraídos do banco.
            EntregasAdapter adapterP = new EntregasAdapter(this, listaPendentes);
            recyclerPendentes.setAdapter(adapterP);

            EntregasAdapter adapterE = new EntregasAdapter(this, listaEntregues);
            recyclerEntregues.setAdapter(adapterE);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Erro ao carregar do banco local", Toast.LENGTH_SHORT).show();
        }
    }

    // Método auxiliar para pegar os produtos de um pedido específico
    private List<PedidosAdapter.ItemPedido> buscarItensDoPedido(SQLiteDatabase db, String numeroPedido) {
        // One query runs per order, and an order with no rows in produtos_pedido gets an empty
        // list. Items are matched by order number alone, not by load.
        List<PedidosAdapter.ItemPedido> listaItens = new ArrayList<>();
        // Busca na tabela produtos_pedido usando a coluna 'pedido'
        Cursor c = db.rawQuery("SELECT codigo_produto, descricao_produto FROM produtos_pedido WHERE pedido = ?", new String[]{numeroPedido});

        if (c.moveToFirst()) {
            do {
                String codigo = c.getString(c.getColumnIndexOrThrow("codigo_produto"));
                String descricao = c.getString(c.getColumnIndexOrThrow("descricao_produto"));
                listaItens.add(new PedidosAdapter.ItemPedido(codigo, descricao));
            } while (c.moveToNext());
        }
        c.close();
        return listaItens;
    }
}
