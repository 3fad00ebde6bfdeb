/*
 * Time-clock screen that lets the signed-in user punch one of four event types with the device's
 * last known GPS position. The punch goes to the server when the device is connected, or into the
 * local pontos_offline table when it is not. On start it reads the user name from the
 * SessaoUsuario preferences, starts a one-second clock thread, replays stored offline punches one
 * row at a time, and loads the history list and the last event type. Every server call is a form
 * POST to URL_API whose acao field picks the operation (registrar, listar_historico or
 * ultimo_registro), queued through FilaRequisicoes. History and the suggested next type are
 * reloaded after a punch succeeds, and after an offline replay that sent at least one row.
 */
package com.example.frotaconnect;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PontoActivity extends AppCompatActivity {

    // --- CONFIGURAÇÕES ---
    String URL_API = "https://servidor.example/api/api_ponto.php";
    /**
     * Empty when no session is stored. It is sent as the usuario field of every online request and
     * saved with each offline row.
     */
    String nomeUsuario;

    // --- COMPONENTES ---
    Spinner spinnerTipo;
    TextView txtRelogio, txtStatusAtual;
    Button btnRegistrar;
    ListView listHistorico;
    DatabaseHelper dbHelper;
    SQLiteDatabase db;
    FusedLocationProviderClient fusedLocationClient;

    /**
     * The order matters: sugerirProximoTipo selects by index into this array, so reordering it
     * changes which type is suggested after each event.
     */
    String[] tipos = {"ENTRADA", "PAUSA_ALMOCO", "VOLTA_ALMOCO", "SAIDA"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ponto);

        // Recupera dados da sessão
        SharedPreferences sp = getSharedPreferences("SessaoUsuario", MODE_PRIVATE);
        nomeUsuario = sp.getString("nome", "");

        // Inicializa Banco e GPS
        dbHelper = new DatabaseHelper(this);
        // One writable handle, opened here and kept for the activity's life, serves the offline
        // insert, the replay query and the deletes.
        db = dbHelper.getWritableDatabase();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Componentes da tela
        spinnerTipo = findViewById(R.id.spinnerTipoPonto);
        txtRelogio = findViewById(R.id.txtRelogio);
        btnRegistrar = findViewById(R.id.btnRegistrarPonto);
        listHistorico = findViewById(R.id.listHistoricoPonto);

        // Monta Spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, tipos);
        spinnerTipo.setAdapter(adapter);

        // Inicia Relógio
        iniciarRelogio();

        // Eventos
        btnRegistrar.setOnClickListener(v -> capturarLocalEGravar());

        // Dados Iniciais
        sincronizarPontosOffline();
        // This runs even while offline rows are still unsent; if the replay sends any rows, it
        // calls this again at the end, so history can be fetched twice on start.
        carregarDadosIniciais();
    }

    // RELÓGIO
    private void iniciarRelogio() {
        new Thread(() -> {
            // The loop ends once the activity is finishing or destroyed (e.g. recreated on
            // rotation); it sleeps first, so the clock stays blank for the first second. The
            // interrupt is swallowed, so interrupting does not stop it.
            while (!isFinishing() && !isDestroyed()) {
                try {
                    Thread.sleep(1000);
                    // The time is formatted on the background thread, but the TextView is only
                    // touched inside runOnUiThread, since views must be changed on the main
                    // thread.
                    String hora = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                    runOnUiThread(() -> txtRelogio.setText(hora));
                } catch (InterruptedException e) {}
            }
        }).start();
    }

    // CARREGAR DADOS ONLINE
    private void carregarDadosIniciais() {
        // When offline, this returns without touching anything, so the list and the spinner keep
        // whatever they showed before.
        if (!isOnline()) return;
        carregarHistoricoOnline();
        verificarUltimoRegistro();
    }

    // VERIFICA ULTIMO PONTO (Para auto-selecionar o próximo)
    private void verificarUltimoRegistro() {
        // Network errors, unparsable replies and a missing or empty ultimo_tipo are all ignored,
        // which leaves the spinner on its current choice.
        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        String ultimo = json.optString("ultimo_tipo", "");
                        if(!ultimo.isEmpty()) sugerirProximoTipo(ultimo);
                    } catch (Exception e) {}
                }, error -> {}) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("acao", "ultimo_registro");
                p.put("usuario", nomeUsuario);
                return p;
            }
        };
        FilaRequisicoes.get(this).add(request);
    }

    // AUTO-SELECIONA O PRÓXIMO TIPO BASEADO NO ÚLTIMO
    private void sugerirProximoTipo(String ultimo) {
        // Lógica simples: Entrada -> Pausa -> Volta -> Saída -> Entrada...
        int index = 0;
        // Each case moves one step along tipos and wraps at the end; for example "PAUSA_ALMOCO"
        // gives index 2, which selects "VOLTA_ALMOCO". Any other string keeps index 0, selecting
        // "ENTRADA".
        switch (ultimo) {
            case "ENTRADA": index = 1; break;      // Sugere Pausa
            case "PAUSA_ALMOCO": index = 2; break; // Sugere Volta
            case "VOLTA_ALMOCO": index = 3; break; // Sugere Saída
            case "SAIDA": index = 0; break;        // Sugere Entrada
        }
        final int selection = index;
        runOnUiThread(() -> spinnerTipo.setSelection(selection));
    }

    // --- LÓGICA DE BATER O PONTO ---
    private void capturarLocalEGravar() {
        // Only fine location is checked; without it the punch is neither sent nor stored offline.
        if (ActivityCompat.checkSelfPermission(PontoActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permissão de GPS necessária!", Toast.LENGTH_SHORT).show();
            return;
        }

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    // getLastLocation can succeed with a null location when none is cached; that
                    // case, like the failure path, records "0" for both coordinates.
                    String lat = (location != null) ? String.valueOf(location.getLatitude()) : "0";
                    String longit = (location != null) ? String.valueOf(location.getLongitude()) : "0";
                    registrarPonto(lat, longit);
                })
                .addOnFailureListener(e -> {
                    // Se GPS falhar, tenta ir sem localzinha
                    registrarPonto("0", "0");
                });
    }

    private void registrarPonto(String lat, String longit) {
        String tipo = spinnerTipo.getSelectedItem().toString();
        // The device clock at click time is used as the punch time, in the same pattern the
        // history parser expects. An offline row keeps this value, so a later replay reports when
        // the punch happened, not when it was sent.
        String dataHora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        // On the online path, the button stays disabled until the request's success or error
        // callback re-enables it.
        btnRegistrar.setEnabled(false); // Evita clique duplo

        // Connectivity is checked at the moment of the click; a request that then fails on the
        // network only shows an error and is not stored offline.
        if (isOnline()) {
            enviarPontoAPI(tipo, dataHora, lat, longit);
        } else {
            // GRAVA OFFLINE
            ContentValues cv = new ContentValues();
            cv.put("usuario", nomeUsuario);
            cv.put("tipo", tipo);
            cv.put("data_hora", dataHora);
            cv.put("latitude", lat);
            cv.put("longitude", longit);
            // Stored without any server check, so the server's own validation, whose messages
            // appear in the dialog on the online path, only runs when the row is replayed.
            db.insert("pontos_offline", null, cv);
            Toast.makeText(this, "Salvo OFFLINE! Sincronize quando puder.", Toast.LENGTH_LONG).show();
            btnRegistrar.setEnabled(true);
        }
    }

    private void enviarPontoAPI(String tipo, String dataHora, String lat, String longit) {
        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    btnRegistrar.setEnabled(true);
                    try {
                        JSONObject json = new JSONObject(response);
                        // Only the exact status "sucesso" counts as accepted. Any other reply
                        // shows the server's msg in a dialog, and optString gives an empty string
                        // when msg is missing.
                        if (json.optString("status").equals("sucesso")) {
                            Toast.makeText(this, "✅ Ponto registrado!", Toast.LENGTH_SHORT).show();
                            // Reloading also fetches ultimo_tipo, so the spinner advances to the
                            // next event type after each accepted punch.
                            carregarDadosIniciais(); // Atualiza histórico
                        } else {
                            // Exibe o aviso retornado pela API
                            new AlertDialog.Builder(this)
                                    .setTitle("Atenção")
                                    .setMessage(json.optString("msg"))
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    } catch (Exception e) { Toast.makeText(this, "Erro resposta", Toast.LENGTH_SHORT).show(); }
                },
                error -> {
                    btnRegistrar.setEnabled(true);
                    Toast.makeText(this, "Erro de conexão", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("acao", "registrar");
                p.put("usuario", nomeUsuario);
                p.put("tipo", tipo);
                p.put("data_hora", dataHora);
                p.put("latitude", lat);
                p.put("longitude", longit);
                return p;
            }
        };
        FilaRequisicoes.get(this).add(request);
    }

    private void carregarHistoricoOnline() {
        if (!isOnline()){
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        List<Map<String, String>> listaExibicao = new ArrayList<>();

                        // A reply without historico produces an empty list, which clears the
                        // entries shown before.
                        if (json.has("historico")) {
                            JSONArray arr = json.getJSONArray("historico");
                            SimpleDateFormat formatoEntrada = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            // The output drops the year and the seconds and puts day before month,
                            // so a stored value of the form yyyy-MM-dd HH:mm:ss shows as dd/MM
                            // HH:mm. The type text has underscores turned into spaces, so
                            // "PAUSA_ALMOCO" reads "PAUSA ALMOCO".
                            SimpleDateFormat formatoSaida = new SimpleDateFormat("dd/MM HH:mm", new Locale("pt", "BR"));

                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject p = arr.getJSONObject(i);
                                Map<String, String> mapa = new HashMap<>();

                                // Tipo (ex: ENTRADA)
                                mapa.put("linha1", p.getString("tipo").replace("_", " "));

                                // Hora Formatada
                                try {
                                    Date data = formatoEntrada.parse(p.getString("data_hora"));
                                    mapa.put("linha2", formatoSaida.format(data));
                                } catch (Exception e) {
                                    // If the server's value does not fit the input pattern, the
                                    // raw string is shown as it is instead of dropping the row.
                                    mapa.put("linha2", p.getString("data_hora"));
                                }
                                listaExibicao.add(mapa);
                            }
                        }

                        // SimpleAdapter copies the linha1 and linha2 values of each map into text1
                        // and text2 of the built-in two-line row.
                        SimpleAdapter adapter = new SimpleAdapter(this, listaExibicao,
                                android.R.layout.simple_list_item_2,
                                new String[]{"linha1", "linha2"},
                                new int[]{android.R.id.text1, android.R.id.text2});

                        listHistorico.setAdapter(adapter);
                    } catch (Exception e) { Toast.makeText(this, "Erro resposta", Toast.LENGTH_SHORT).show(); }
                }, error -> Toast.makeText(this, "Erro de conexão", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("acao", "listar_historico");
                p.put("usuario", nomeUsuario);
                return p;
            }
        };
        FilaRequisicoes.get(this).add(request);
    }

    /**
     * Starting from id 0 makes the first query pick the lowest stored id.
     */
    private void sincronizarPontosOffline() {
        enviarPontoOffline(0);
    }

    // Envia os pontos de 'pontos_offline' um a um, na ordem em que foram batidos, e apaga os aceitos
    // pelo servidor; no fim atualiza histórico e sugestão.
    private void enviarPontoOffline(long ultimoId) {
        // Connectivity is checked again before each row, so losing the connection mid-way stops
        // the chain and the remaining rows wait for the next replay.
        if (!isOnline()) return;
        // Each step reads only the next row after ultimoId. With rows 3, 4 and 5, the chain sends
        // 3, then 4, then 5. A row the server does not accept stays in the table but is passed
        // over, so it is only retried on a later replay.
        Cursor c = db.rawQuery("SELECT id, usuario, tipo, data_hora, latitude, longitude FROM pontos_offline WHERE id > ? ORDER BY id LIMIT 1",
                new String[]{String.valueOf(ultimoId)});
        if (!c.moveToFirst()) {
            c.close();
            // Reaching the end after at least one row was sent refreshes history and the
            // suggestion. An empty table on the first call skips this, since onCreate already
            // loads them.
            if (ultimoId > 0) carregarDadosIniciais();
            return;
        }
        long id = c.getLong(0);
        Map<String, String> p = new HashMap<>();
        p.put("acao", "registrar");
        p.put("usuario", c.getString(1));
        p.put("tipo", c.getString(2));
        p.put("data_hora", c.getString(3));
        p.put("latitude", c.getString(4));
        p.put("longitude", c.getString(5));
        // The row's values are copied into p before the cursor is closed, and getParams returns
        // that same map whenever Volley builds the body.
        c.close();

        // The success callback continues the chain; the error callback does nothing, so a network
        // failure stops the replay with the current row and all later ones still stored.
        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    try {
                        if (new JSONObject(response).optString("status").equals("sucesso")) {
                            // The row is deleted only when the reply says "sucesso"; any other
                            // status, or a reply that cannot be parsed, keeps it.
                            db.delete("pontos_offline", "id = ?", new String[]{String.valueOf(id)});
                        }
                    } catch (Exception e) {}
                    // The next row is requested only after this reply arrives, whether or not the
                    // row was accepted, so rows go out one at a time in id order.
                    enviarPontoOffline(id);
                }, error -> {}) {
            @Override
            protected Map<String, String> getParams() {
                return p;
            }
        };
        FilaRequisicoes.get(this).add(request);
    }

    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // If the connectivity service cannot be queried, the exception path reports online, so
            // requests are still attempted and network problems surface through their error
            // callbacks.
            return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
        } catch (Exception e) { return true; }
    }
}
