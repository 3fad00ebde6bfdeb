/*
 * Keeps the local SQLite tables in step with one sync API. baixarDadosDoServidor does a GET, then
 * in a single transaction wipes cargas, pedidos and produtos_pedido and refills them from nested
 * JSON: loads, then pedidos_lista, then itens. It runs the callback after the commit.
 * enviarDadosPendentes reads the assinaturas rows with sincronizado = 0 and posts them as one JSON
 * body. When the server reports success, marcarComoSincronizado sets those ids to 1. The two
 * directions are independent and share only dbHelper and the request queue.
 */
package com.example.frotaconnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncManager {

    // --- CONFIGURAÇÃO ---
    // Endereço do servidor onde o arquivo api_sincronizacao.php deve estar hospedado
    private final String URL_API = "https://servidor.example/api/api_sincronizacao.php";

    /**
     * Each manager opens its own helper on the same database file that the activities use.
     */
    private DatabaseHelper dbHelper;
    private Context context;

    public DataSyncManager(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
    }

    // ==========================================================================================
    //    DOWNLOAD (DO SERVIDOR PARA O APP LOCAL)
    //    Puxa as cargas, pedidos e produtos do servidor e regrava as tabelas locais
    // ==========================================================================================
    public void baixarDadosDoServidor(Runnable onComplete) {

        Log.d("SYNC_DEBUG", "Iniciando download...");

        // Requisição GET simples
        StringRequest request = new StringRequest(Request.Method.GET, URL_API, response -> {
            // 1. Limpa o banco para salvar os dados novos
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The transaction makes the wipe and the refill all or nothing. If a JSONException is
            // thrown, endTransaction runs without setTransactionSuccessful, the deletes roll back
            // and the old rows stay.
            db.beginTransaction();

            try {

                db.delete("cargas", null, null);
                db.delete("pedidos", null, null);
                db.delete("produtos_pedido", null, null);

                // 2. Lê o JSON
                JSONObject json = new JSONObject(response);
                // "cargas" is required. If it is missing, the JSONException rolls everything back
                // and onComplete is not run.
                JSONArray cargas = json.getJSONArray("cargas");
                Log.d("SYNC_DEBUG", "Cargas encontradas: " + cargas.length());

                for (int i = 0; i < cargas.length(); i++) {
                    JSONObject c = cargas.getJSONObject(i);

                    // Insere Carga
                    ContentValues cvCarga = new ContentValues();
                    // carga and status_ are required per load; motorista falls back to "".
                    cvCarga.put("carga", c.getString("carga"));
                    cvCarga.put("status_", c.getString("status_"));
                    cvCarga.put("motorista", c.optString("motorista", ""));
                    // insert returns -1 on a constraint conflict instead of throwing. A repeated
                    // carga or numero_pedido, both UNIQUE in the schema, is skipped and the sync
                    // goes on.
                    db.insert("cargas", null, cvCarga);

                    // Insere Pedidos
                    JSONArray pedidos = c.optJSONArray("pedidos_lista");
                    if (pedidos != null) {
                        for (int j = 0; j < pedidos.length(); j++) {
                            JSONObject p = pedidos.getJSONObject(j);
                            String numPedido = p.getString("numero_pedido");

                            ContentValues cvPed = new ContentValues();
                            cvPed.put("numero_pedido", numPedido);
                            cvPed.put("cliente_nome", p.getString("cliente_nome"));
                            cvPed.put("endereco", p.getString("endereco"));
                            cvPed.put("cidade", p.getString("cidade"));
                            cvPed.put("status_", p.getString("status_"));
                            // Each order takes the carga value of its parent load. The offline
                            // delivery list later selects orders by that column.
                            cvPed.put("carga", c.getString("carga"));
                            // If ordem is missing or not numeric it becomes 0, which sorts that
                            // order first in ORDER BY ordem.
                            cvPed.put("ordem", p.optInt("ordem", 0));
                            cvPed.put("observacoes", p.optString("observacoes", ""));
                            db.insert("pedidos", null, cvPed);

                            // Insere Produtos
                            JSONArray itens = p.optJSONArray("itens");
                            if (itens != null) {
                                Log.d("SYNC_DEBUG", "Salvando " + itens.length() + " produtos para pedido " + numPedido);
                                for (int k = 0; k < itens.length(); k++) {
                                    JSONObject prod = itens.getJSONObject(k);
                                    ContentValues cvProd = new ContentValues();
                                    cvProd.put("codigo_produto", prod.optString("codigo_produto", ""));
                                    // Products link to their order by numero_pedido, not by the
                                    // local row id.
                                    cvProd.put("pedido", numPedido);
                                    cvProd.put("descricao_produto", prod.optString("descricao_produto", ""));
                                    // quantidade, peso and valor_unitario are kept as text in TEXT
                                    // columns, with "0" as the default.
                                    cvProd.put("quantidade", prod.optString("quantidade", "0"));
                                    cvProd.put("status_", prod.optString("status_", "Pendente"));
                                    cvProd.put("observacoes", prod.optString("observacoes", ""));
                                    cvProd.put("peso", prod.optString("peso", "0"));
                                    cvProd.put("valor_unitario", prod.optString("valor_unitario", "0"));
                                    db.insert("produtos_pedido", null, cvProd);
                                }
                            }
                        }
                    }
                }

                // The commit comes before the callback and toast, so onComplete always reads the
                // new data.
                db.setTransactionSuccessful();
                db.endTransaction();

                if (onComplete != null) onComplete.run();
                Toast.makeText(context, "Dados atualizados!", Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {
                // Desfaz a transação aberta para não deixar o banco travado
                db.endTransaction();
                e.printStackTrace();
                Log.e("SYNC_DEBUG", "Erro JSON: " + e.getMessage());
            }
        }, error -> {
            // On a network error nothing is deleted and onComplete is not called.
            Toast.makeText(context, "Erro conexão", Toast.LENGTH_SHORT).show();
        });

        // 20000 ms timeout, one retry and backoff multiplier 1.0. Volley adds timeout ×
        // multiplier, so the retry waits 40000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        FilaRequisicoes.get(context).add(request);
    }

    // ==========================================================================================
    //    UPLOAD (DO APP LOCAL PARA O SERVIDOR)
    //    Busca as assinaturas não sincronizadas, monta o JSON com pedido, imagem e data/hora e envia ao servidor.
    // ==========================================================================================
    public void enviarDadosPendentes() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // 1. Busca as assinaturas pendentes (pode ser vazia, o que é normal)
        Cursor cursor = db.rawQuery("SELECT id, pedido, imagem, data_hora FROM assinaturas WHERE sincronizado = 0", null);

        // Se tiver assinaturas pendentes, segue para o envio
        if (cursor.getCount() == 0) {
            cursor.close();
            return; // Se não houver assinaturas, apenas finaliza
        }

        JSONArray jsonArray = new JSONArray();
        // Only the keys are used, as the set of ids that went into this upload; the value is
        // always 1.
        Map<Integer, Integer> idsParaAtualizar = new HashMap<>();

        while (cursor.moveToNext()) {
            try {
                JSONObject obj = new JSONObject();
                int localId = cursor.getInt(0);
                obj.put("pedido", cursor.getString(1));
                obj.put("imagem", cursor.getString(2));
                obj.put("data_hora", cursor.getString(3));
                jsonArray.put(obj);
                // The id is recorded only after its object has been built. A row whose put throws
                // is left out of both the payload and the map, so it stays pending.
                idsParaAtualizar.put(localId, 1);
            } catch (JSONException e) {}
        }
        cursor.close();

        // Body shape: {"sincronizar_entregas": true, "dados": [{pedido, imagem, data_hora}, …]}.
        JSONObject finalJson = new JSONObject();
        try {
            // Mantém a chave 'sincronizar_entregas' e a lista 'dados'
            finalJson.put("sincronizar_entregas", true);
            finalJson.put("dados", jsonArray);
        } catch (JSONException e) { return; }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL_API, finalJson,
                response -> {
                    try {
                        // If "success" is missing, getBoolean throws and the error is only logged.
                        // If it is false, nothing is marked. Either way the rows keep sincronizado
                        // = 0 and go again on the next call.
                        boolean success = response.getBoolean("success");
                        if(success) {
                            marcarComoSincronizado(idsParaAtualizar);
                            Log.d("SYNC_DEBUG", "Upload ok: " + response.optString("atualizados"));
                        }
                    } catch(JSONException e){ Log.e("SYNC_DEBUG", "Resposta inválida do upload: " + e.getMessage()); }
                },
                error -> { Log.e("SYNC_DEBUG", "Erro Upload: " + error.toString()); }
        );

        // Zero retries, so a timed-out upload is not resent by Volley within this call.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
        FilaRequisicoes.get(context).add(request);
    }

    // Marca os dados como 1 para não reenviar depois
    private void marcarComoSincronizado(Map<Integer, Integer> ids) {
        // One update per id. Rows added after the SELECT are not in the map, so they stay pending
        // for the next upload.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (Integer id : ids.keySet()) {
            ContentValues cv = new ContentValues();
            cv.put("sincronizado", 1);
            db.update("assinaturas", cv, "id = ?", new String[]{String.valueOf(id)});
        }
    }
}
