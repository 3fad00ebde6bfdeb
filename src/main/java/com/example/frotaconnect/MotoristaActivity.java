/*
 * Home screen for a driver or a checker. It reads the session name and role from
 * SharedPreferences, then loads loads, vehicles, km history and any open trip from a POST to
 * URL_API, falling back to rows in the local SQLite "cargas" table when offline or when the
 * request fails. A route for a load can be downloaded into the cargas, pedidos and produtos_pedido
 * tables in one transaction. If the server later reports that a locally stored load is no longer
 * "Em rota", the user is warned and that local data is deleted. The server's open-trip data drives
 * viagemAberta, which registrarKm reads to send either an initial or a final km, and logout stops
 * the tracking service and wipes the tables and the session.
 */
package com.example.frotaconnect;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen has two panels, the start panel and the km panel, and the nav buttons switch between
 * them. All database work runs on the single writable handle opened in onCreate.
 */
public class MotoristaActivity extends AppCompatActivity {

    /**
     * The nav listeners toggle these two panels by making one VISIBLE and the other GONE, so
     * exactly one is shown after any nav click.
     */
    ScrollView layoutInicio, layoutRegistroKm;
    Button navInicio, navKm, navPonto, btnRegistrar, btnLogout, btnAtualizar;

    TextView txtBemVindo;
    EditText editKmManual;
    Spinner spinnerVeiculos;
    RecyclerView recyclerCargas, recyclerHistorico;

    /**
     * This one endpoint serves both the initial data load and the km save; the "acao" form
     * parameter tells them apart ("get_dados_iniciais" or "salvar_km").
     */
    String URL_API = "https://frota.example/api/api_motorista.php";
    String URL_BAIXAR = "https://frota.example/api/api_baixar_rota.php";

    /**
     * nomeUsuario is shown in the greeting and is also the identity sent to the server and
     * matched, ignoring case, against the people named on each load.
     */
    String nomeUsuario = "";
    String funcaoUsuario = "motorista";
    /**
     * viagemAberta and placaAberta are set only by the open-trip section of buscarDadosDoServidor;
     * registrarKm reads them to choose between "final" with this plate and "inicial" with the
     * spinner's plate.
     */
    boolean viagemAberta = false;
    String placaAberta = "";

    /**
     * Each entry has the form "placa - modelo". registrarKm recovers the plate by splitting on " -
     * ", and open-trip selection finds the entry by startsWith(placaAberta).
     */
    ArrayList<String> listaVeiculos = new ArrayList<>();
    ArrayAdapter<String> adapterVeiculos;
    CargasAdapter adapterCargas;
    /**
     * This exact list instance is passed to CargasAdapter, so every refresh clears and refills it
     * in place and then notifies the adapter; assigning a new list here would leave the adapter
     * showing the old one.
     */
    List<ModeloCarga> listaGlobalCargas = new ArrayList<>();

    DatabaseHelper dbHelper;
    SQLiteDatabase db;
    DataSyncManager syncManager; // Gerenciador de Sincronização

    private static final int REQUEST_PERMISSIONS_CODE = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motorista);

        // The database must be open before onResume, which runs right after onCreate and
        // immediately queries or refreshes loads.
        dbHelper = new DatabaseHelper(this);
        db = dbHelper.getWritableDatabase();

        // Inicializa o Manager
        syncManager = new DataSyncManager(this);

        // Recupera sessão
        SharedPreferences prefs = getSharedPreferences("SessaoUsuario", MODE_PRIVATE);
        // When no session is stored, the defaults "Usuário" and "motorista" are used, so the
        // screen behaves as a driver screen.
        nomeUsuario = prefs.getString("nome", "Usuário");
        funcaoUsuario = prefs.getString("funcao", "motorista");

        // --- BIND VIEWS ---
        layoutInicio = findViewById(R.id.layoutInicio);
        layoutRegistroKm = findViewById(R.id.layoutRegistroKm);
        txtBemVindo = findViewById(R.id.txtBemVindo);
        btnLogout = findViewById(R.id.btnLogout);
        btnAtualizar = findViewById(R.id.btnAtualizar);

        spinnerVeiculos = findViewById(R.id.spinnerVeiculos);
        editKmManual = findViewById(R.id.editKmManual);
        btnRegistrar = findViewById(R.id.btnRegistrar);
        navInicio = findViewById(R.id.navInicio);
        navPonto = findViewById(R.id.navPonto);
        navKm = findViewById(R.id.navKm);

        recyclerCargas = findViewById(R.id.recyclerCargas);
        recyclerHistorico = findViewById(R.id.recyclerHistorico);

        recyclerCargas.setLayoutManager(new LinearLayoutManager(this));
        recyclerHistorico.setLayoutManager(new LinearLayoutManager(this));

        // The adapter wraps the shared list, so changes made by carregarCargasLocais and
        // buscarDadosDoServidor show up after notifyDataSetChanged.
        adapterCargas = new CargasAdapter(listaGlobalCargas);
        recyclerCargas.setAdapter(adapterCargas);

        adapterVeiculos = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listaVeiculos);
        spinnerVeiculos.setAdapter(adapterVeiculos);

        txtBemVindo.setText("🚚 Olá, " + nomeUsuario);

        // The role test is a case-insensitive substring match, so any role containing "conferente"
        // loses the km and time-clock navigation.
        if(funcaoUsuario.toLowerCase().contains("conferente")) {
            navKm.setVisibility(View.GONE);
            navPonto.setVisibility(View.GONE);
        }

        navInicio.setOnClickListener(v -> { layoutInicio.setVisibility(View.VISIBLE); layoutRegistroKm.setVisibility(View.GONE); });
        navKm.setOnClickListener(v -> { layoutInicio.setVisibility(View.GONE); layoutRegistroKm.setVisibility(View.VISIBLE); });
        navPonto.setOnClickListener(v -> startActivity(new Intent(this, PontoActivity.class)));

        btnRegistrar.setOnClickListener(v -> registrarKm());

        btnLogout.setOnClickListener(v -> realizarLogout());

        // When online, sending pending data and fetching fresh data are both started without
        // waiting for each other; when offline, only local "Em rota" loads are shown.
        btnAtualizar.setOnClickListener(v -> {
            if(!isOnline()) {
                Toast.makeText(this, "Sem internet. Mostrando dados locais.", Toast.LENGTH_SHORT).show();
                carregarCargasLocais();
                return;
            }
            Toast.makeText(this, "Atualizando dados...", Toast.LENGTH_SHORT).show();
            syncManager.enviarDadosPendentes(); // Tenta enviar dados e atualiza tela depois
            buscarDadosDoServidor();
        });

        // This test is an exact match ignoring case, so only the "motorista" role requests
        // location permission and can start the tracking service from this screen.
        if(funcaoUsuario.equalsIgnoreCase("motorista")) checkAndRequestPermissions();

        // AGENDA O ENVIO AUTOMÁTICO
        iniciarSincronizacaoAutomatica();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so this is where the first data load happens, and it
        // runs again each time the user returns from another screen.
        if(isOnline()) buscarDadosDoServidor();
        else carregarCargasLocais();
    }

    /**
     * Schedules UploadWorker every 15 minutes, and only while a network connection is available.
     * Calling this more than once does not add extra schedules.
     */
    public void iniciarSincronizacaoAutomatica() {
        // Configura para rodar a cada 15 minutos (Mínimo do Android)
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest uploadWork =
                new PeriodicWorkRequest.Builder(UploadWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .build();

        // Agenda uma vez só (nome único): recriar a tela mantém o agendamento que já existe.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("upload", ExistingPeriodicWorkPolicy.KEEP, uploadWork);
    }

    /**
     * Rebuilds the load list from every row in cargas but keeps only rows whose status is "Em
     * rota" (any case), so offline users see only downloaded in-route loads. Errors are logged and
     * not shown to the user.
     */
    private void carregarCargasLocais() {
        listaGlobalCargas.clear();
        try {
            Cursor c = db.rawQuery("SELECT * FROM cargas", null);
            while (c.moveToNext()) {
                String nomeCarga = c.getString(c.getColumnIndexOrThrow("carga"));
                String status = c.getString(c.getColumnIndexOrThrow("status_"));
                if (status.equalsIgnoreCase("Em rota")) {
                    listaGlobalCargas.add(new ModeloCarga(nomeCarga, status));
                }
            }
            c.close();
            adapterCargas.notifyDataSetChanged();
        } catch (Exception e) { Log.e("SQLite", "Erro carregar cargas: " + e.getMessage()); }
    }

    /**
     * Sends the user's name and role and applies each optional section of the JSON reply. Only
     * keys that are present replace their data, so a reply without "cargas" leaves the current
     * load list as it was.
     */
    private void buscarDadosDoServidor() {
        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);

                        if(json.has("cargas")) {
                            listaGlobalCargas.clear();
                            JSONArray cargasJson = json.getJSONArray("cargas");

                            for(int i=0; i<cargasJson.length(); i++){
                                JSONObject c = cargasJson.getJSONObject(i);

                                String cargaNome = c.getString("carga");
                                String statusServer = c.getString("status_");

                                String mot = c.optString("motorista", "");
                                String confTubos = c.optString("conferente_tubos", "");
                                String confConexoes = c.optString("conferente_conexoes", "");
                                String confLoja = c.optString("conferente_loja", "");

                                // A load counts as the user's if the user is its driver or any of
                                // its three checkers; loads the user is not named on are ignored.
                                boolean temPermissao = false;
                                if(mot.equalsIgnoreCase(nomeUsuario)) temPermissao = true;
                                if(confTubos.equalsIgnoreCase(nomeUsuario)) temPermissao = true;
                                if(confConexoes.equalsIgnoreCase(nomeUsuario)) temPermissao = true;
                                if(confLoja.equalsIgnoreCase(nomeUsuario)) temPermissao = true;

                                if(temPermissao) {
                                    boolean souMotoristaDestaCarga = mot.equalsIgnoreCase(nomeUsuario);
                                    // A checker who is not the driver of this load does not see it
                                    // once it is in route. For example, if conferente_loja is the
                                    // user, motorista is someone else and the status is "Em rota",
                                    // the load is skipped; with status "Carregando" it is listed.
                                    if(funcaoUsuario.toLowerCase().contains("conferente") && !souMotoristaDestaCarga && statusServer.equalsIgnoreCase("Em rota")) continue;

                                    // A load that is stored locally but is no longer "Em rota" on
                                    // the server is left out of the list and triggers a warning
                                    // dialog. Its OK button deletes the local copy and fetches
                                    // again, and after that the load is listed normally. Each such
                                    // load opens its own dialog.
                                    if (isCargaBaixada(cargaNome) && !statusServer.equalsIgnoreCase("Em rota")) {
                                        mostrarAlertaDivergencia(cargaNome, statusServer);
                                    } else {
                                        listaGlobalCargas.add(new ModeloCarga(cargaNome, statusServer));
                                    }
                                }
                            }
                            adapterCargas.notifyDataSetChanged();
                        }

                        // The vehicle list is replaced as a whole. This happens before the
                        // open-trip section below, which searches it to pick the trip's vehicle.
                        if(json.has("veiculos")) {
                            listaVeiculos.clear();
                            JSONArray veiculos = json.getJSONArray("veiculos");
                            for(int i=0; i<veiculos.length(); i++){
                                JSONObject v = veiculos.getJSONObject(i);
                                listaVeiculos.add(v.getString("placa") + " - " + v.getString("modelo"));
                            }
                            adapterVeiculos.notifyDataSetChanged();
                        }

                        // A new history adapter is created for each reply instead of updating one
                        // in place. Missing km_final or distancia become "0", and missing end date
                        // or time become "", which the binder shows as still in progress.
                        if(json.has("historico")) {
                            List<Map<String, String>> listaHist = new ArrayList<>();
                            JSONArray histJson = json.getJSONArray("historico");
                            for(int i=0; i<histJson.length(); i++){
                                JSONObject h = histJson.getJSONObject(i);
                                Map<String, String> map = new HashMap<>();
                                map.put("placa", h.getString("placa"));
                                map.put("km", h.getString("km"));
                                map.put("km_final", h.optString("km_final", "0"));
                                map.put("distancia", h.optString("distancia", "0"));
                                map.put("data_inicio", h.getString("data_inicio"));
                                map.put("hora_inicio", h.getString("hora_inicio"));
                                map.put("data_termino", h.optString("data_termino", ""));
                                map.put("hora_termino", h.optString("hora_termino", ""));
                                listaHist.add(map);
                            }
                            HistoricoAdapter adapterHist = new HistoricoAdapter(listaHist);
                            recyclerHistorico.setAdapter(adapterHist);
                        }

                        // --- LÓGICA DE VIAGEM ---
                        if(json.has("viagem_aberta") && !json.isNull("viagem_aberta")) {
                            JSONObject viagem = json.getJSONObject("viagem_aberta");
                            viagemAberta = true;
                            placaAberta = viagem.getString("placa");

                            // Pega o KM Inicial
                            String kmIniStr = viagem.optString("km", "---");

                            // ATUALIZA O BOTÃO COM O KM INICIAL
                            btnRegistrar.setText("Encerrar Viagem (Início: " + kmIniStr + ")");
                            // Red marks the button as "close trip" and green, in the other branch,
                            // marks it as "start trip". The same button calls registrarKm in both
                            // states.
                            btnRegistrar.setBackgroundColor(Color.parseColor("#D32F2F"));

                            // The vehicle is locked to the open trip's plate. If no entry starts
                            // with that plate, the selection is left as it was, but the spinner
                            // stays disabled.
                            spinnerVeiculos.setEnabled(false);
                            for(int i=0; i<adapterVeiculos.getCount(); i++) {
                                if(adapterVeiculos.getItem(i).startsWith(placaAberta)) {
                                    spinnerVeiculos.setSelection(i);
                                    break;
                                }
                            }
                        } else {
                            viagemAberta = false;
                            btnRegistrar.setText("Iniciar Viagem");
                            btnRegistrar.setBackgroundColor(Color.parseColor("#28a745"));
                            spinnerVeiculos.setEnabled(true);
                        }

                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> { Toast.makeText(this, "Erro de conexão. Mostrando dados locais.", Toast.LENGTH_SHORT).show(); carregarCargasLocais(); }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("acao", "get_dados_iniciais");
                params.put("motorista", nomeUsuario);
                params.put("funcao", funcaoUsuario);
                return params;
            }
        };
        FilaRequisicoes.get(this).add(request);
    }

    /**
     * Posts the load id, stores the whole reply in SQLite, then refetches. The refetch rebinds the
     * list, and because isCargaBaixada is now true, this load's button becomes "Ver Rota
     * (Offline)".
     */
    private void baixarRotaAPI(String cargaId) {
        Toast.makeText(this, "Baixando rota...", Toast.LENGTH_SHORT).show();
        StringRequest request = new StringRequest(Request.Method.POST, URL_BAIXAR,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        salvarRotaSQLite(json);
                        Toast.makeText(this, "Rota salva!", Toast.LENGTH_LONG).show();
                        buscarDadosDoServidor();
                    } catch (Exception e) { Toast.makeText(this, "Erro json rota.", Toast.LENGTH_SHORT).show(); }
                },
                error -> Toast.makeText(this, "Erro download.", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("carga", cargaId);
                return params;
            }
        };
        FilaRequisicoes.get(this).add(request);
    }

    /**
     * All inserts run in one transaction. Any missing required key (carga, pedidos, produtos or a
     * getString field) throws before setTransactionSuccessful, so endTransaction rolls everything
     * back and the caller shows "Erro json rota.". CONFLICT_REPLACE makes a repeat download
     * overwrite rows that clash on a table constraint.
     */
    private void salvarRotaSQLite(JSONObject json) throws Exception {
        db.beginTransaction();
        try {
            JSONObject c = json.getJSONObject("carga");
            ContentValues cv = new ContentValues();
            cv.put("carga", c.getString("carga"));
            cv.put("status_", c.getString("status_"));
            cv.put("motorista", c.getString("motorista"));
            // The full reply is kept alongside the summary columns.
            cv.put("dados_json", json.toString());
            db.insertWithOnConflict("cargas", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            JSONArray pedidos = json.getJSONArray("pedidos");
            for(int i=0; i<pedidos.length(); i++){
                JSONObject p = pedidos.getJSONObject(i);
                ContentValues cvP = new ContentValues();
                cvP.put("numero_pedido", p.getString("numero_pedido"));
                cvP.put("cliente_nome", p.getString("cliente_nome"));
                cvP.put("endereco", p.getString("endereco"));
                cvP.put("cidade", p.getString("cidade"));
                cvP.put("status_", p.getString("status_"));
                cvP.put("carga", p.getString("carga"));
                cvP.put("ordem", p.optInt("ordem", 0));
                cvP.put("observacoes", p.optString("observacoes", ""));
                db.insertWithOnConflict("pedidos", null, cvP, SQLiteDatabase.CONFLICT_REPLACE);
            }

            JSONArray produtos = json.getJSONArray("produtos");
            for(int i=0; i<produtos.length(); i++){
                JSONObject pr = produtos.getJSONObject(i);
                ContentValues cvPr = new ContentValues();
                cvPr.put("codigo_produto", pr.getString("codigo_produto"));
                cvPr.put("pedido", pr.getString("pedido"));
                cvPr.put("descricao_produto", pr.getString("descricao_produto"));

                // Quantity is stored exactly as the server sent it, as text.
                cvPr.put("quantidade", pr.getString("quantidade"));

                cvPr.put("status_", pr.getString("status_"));
                cvPr.put("observacoes", pr.optString("observacoes", ""));
                cvPr.put("peso", pr.optString("peso", "0"));
                cvPr.put("valor_unitario", pr.optString("valor_unitario", "0"));
                db.insertWithOnConflict("produtos_pedido", null, cvPr, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * A load counts as downloaded when at least one cargas row has that load id. The CargasAdapter
     * binder calls this, which runs one query per bound item.
     */
    private boolean isCargaBaixada(String cargaId) {
        Cursor c = db.rawQuery("SELECT id FROM cargas WHERE carga = ?", new String[]{cargaId});
        boolean existe = c.moveToFirst();
        c.close();
        return existe;
    }

    /**
     * The dialog cannot be dismissed without pressing OK, and pressing OK is what deletes the
     * local data, so each dialog that appears ends in a reset.
     */
    private void mostrarAlertaDivergencia(String cargaId, String novoStatus) {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("⚠️ Atenção");
            builder.setMessage("A carga " + cargaId + " mudou para '" + novoStatus + "'. Dados locais antigos serão removidos.");
            builder.setPositiveButton("OK", (dialog, which) -> resetarCargaLocal(cargaId));
            builder.setCancelable(false);
            builder.show();
        });
    }

    /**
     * Deletes the load and its orders and products atomically, then refetches so the load comes
     * back with its new server status and no offline route.
     */
    private void resetarCargaLocal(String cargaId) {
        db.beginTransaction();
        try {
            db.delete("cargas", "carga = ?", new String[]{cargaId});
            // Produtos antes dos pedidos: a subconsulta depende dos pedidos ainda existirem
            db.delete("produtos_pedido", "pedido IN (SELECT numero_pedido FROM pedidos WHERE carga = ?)", new String[]{cargaId});
            db.delete("pedidos", "carga = ?", new String[]{cargaId});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        buscarDadosDoServidor();
    }

    /**
     * True while the active network is connected or still connecting; with no active network, this
     * is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Collects only the permissions not yet granted. Notification permission is asked only on API
     * 33 or later. If nothing is missing, tracking starts at once; otherwise it waits for the
     * permission result.
     */
    private void checkAndRequestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!listPermissionsNeeded.isEmpty()) ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), REQUEST_PERMISSIONS_CODE);
        else iniciarServicoGPS();
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only fine location decides whether tracking starts. A denied notification permission
        // does not block it, and a coarse-only grant does not start it.
        if (requestCode == REQUEST_PERMISSIONS_CODE && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) iniciarServicoGPS();
    }
    /**
     * Starts RastreamentoService as a foreground service, passing the user's name as "usuario".
     * Failures are only logged, so the screen works without tracking.
     */
    private void iniciarServicoGPS() {
        try {
            Intent serviceIntent = new Intent(this, RastreamentoService.class);
            serviceIntent.putExtra("usuario", nomeUsuario);
            startForegroundService(serviceIntent);
        } catch (Exception e) { Log.e("GPS", "Erro ao iniciar serviço"); }
    }
    private void pararServicoGPS() {
        Intent serviceIntent = new Intent(this, RastreamentoService.class);
        stopService(serviceIntent);
    }

    // --- ENVIO KM COM VERIFICAÇÃO ---
    private void registrarKm() {
        String kmInput = editKmManual.getText().toString();

        // Se NÃO tiver viagem aberta, valida se digitou KM
        if (!viagemAberta && kmInput.isEmpty()) {
            Toast.makeText(this, "Digite o KM Inicial!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Garante que nunca vai mandar vazio para o servidor
        String kmTratado = kmInput.isEmpty() ? "0" : kmInput;

        String tipo, placaSelecionada;
        if(viagemAberta) {
            tipo = "final";
            placaSelecionada = placaAberta;
        } else {
            tipo = "inicial";
            // With no vehicles loaded it returns quietly, before the button is disabled, so the
            // button stays usable.
            if(spinnerVeiculos.getSelectedItem() == null) return;
            // For the entry "XYZ - Truck", splitting on " - " gives "XYZ" as the plate sent to the
            // server.
            placaSelecionada = spinnerVeiculos.getSelectedItem().toString().split(" - ")[0].trim();
        }

        // The button stays disabled until the success or error callback re-enables it, which
        // blocks double submissions while a request is pending.
        btnRegistrar.setEnabled(false);

        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    btnRegistrar.setEnabled(true);
                    try {
                        JSONObject json = new JSONObject(response);
                        // Only the exact status "sucesso" counts as success. The refetch then
                        // reads the new trip state from the server and flips the button label and
                        // color.
                        if (json.optString("status").equals("sucesso")) {
                            Toast.makeText(this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                            editKmManual.setText("");
                            buscarDadosDoServidor();
                        } else {
                            Toast.makeText(this, "Erro: " + json.optString("msg"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) { Toast.makeText(this, "Erro resposta", Toast.LENGTH_SHORT).show(); }
                },
                error -> {
                    btnRegistrar.setEnabled(true);
                    Toast.makeText(this, "Erro de conexão", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("acao", "salvar_km");
                params.put("motorista", nomeUsuario);
                params.put("placa", placaSelecionada);
                params.put("km", kmTratado);
                params.put("tipo", tipo);
                return params;
            }
        };
        FilaRequisicoes.get(this).add(request);
    }

    private void realizarLogout() {
        // Tracking is stopped before local data and session are erased. Finishing after opening
        // login keeps the back button from returning to this screen.
        pararServicoGPS();
        db.beginTransaction();
        try {
            // The three tables are cleared together so no partial route is left behind.
            db.delete("cargas", null, null); db.delete("pedidos", null, null); db.delete("produtos_pedido", null, null);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        SharedPreferences prefs = getSharedPreferences("SessaoUsuario", MODE_PRIVATE);
        prefs.edit().clear().apply();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    // --- ADAPTADOR DE HISTÓRICO ---
    public class HistoricoAdapter extends RecyclerView.Adapter<HistoricoAdapter.ViewHolder> {
        private List<Map<String, String>> lista;
        /**
         * Dates are converted from yyyy-MM-dd to dd/MM.
         */
        private SimpleDateFormat formatoEntrada = new SimpleDateFormat("yyyy-MM-dd", new Locale("pt", "BR"));
        private SimpleDateFormat formatoSaida = new SimpleDateFormat("dd/MM", new Locale("pt", "BR"));

        public HistoricoAdapter(List<Map<String, String>> lista) { this.lista = lista; }

        @NonNull @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_historico_km, parent, false);
            return new ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Map<String, String> item = lista.get(position);

            holder.txtPlaca.setText(item.get("placa"));
            holder.txtKm.setText("KM: " + item.get("km"));

            String inicio = formatarDataHora(item.get("data_inicio"), item.get("hora_inicio"));
            holder.txtInicio.setText(inicio);

            String dataFim = item.get("data_termino");
            String horaFim = item.get("hora_termino");

            // Lógica de Visualização
            if (dataFim == null || dataFim.contains("0000") || dataFim.isEmpty()) {
                holder.txtFim.setText("Em andamento...");
                holder.txtFim.setTextColor(Color.parseColor("#E65100")); // Laranja
                holder.txtKmFinal.setText("---");
                holder.txtDistancia.setText("---");
            } else {
                String fim = formatarDataHora(dataFim, horaFim);
                holder.txtFim.setText(fim);
                holder.txtFim.setTextColor(Color.BLACK);

                holder.txtKmFinal.setText("Fim: " + item.get("km_final") + " km");
                holder.txtDistancia.setText("Rodado: " + item.get("distancia") + " km");
            }
        }

        /**
         * Reformats the date and keeps the first five characters of the time, so "14:35:00"
         * becomes "14:35"; a time shorter than five characters is dropped. If parsing fails, for
         * example on null or another format, it returns the raw date and time joined by a space.
         */
        private String formatarDataHora(String data, String hora) {
            try {
                Date dataObj = formatoEntrada.parse(data);
                String dataFormatada = formatoSaida.format(dataObj).replace(".", "");
                String horaCurta = (hora != null && hora.length() >= 5) ? hora.substring(0, 5) : "";
                return dataFormatada + " - " + horaCurta;
            } catch (Exception e) { return data + " " + hora; }
        }
        @Override public int getItemCount() { return lista.size(); }
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtPlaca, txtKm, txtInicio, txtFim, txtKmFinal, txtDistancia;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                txtPlaca = itemView.findViewById(R.id.txtPlacaHist);
                txtKm = itemView.findViewById(R.id.txtKmRegistrado);
                txtInicio = itemView.findViewById(R.id.txtDataHoraInicio);
                txtFim = itemView.findViewById(R.id.txtDataHoraFim);
                txtKmFinal = itemView.findViewById(R.id.txtKmFinal);
                txtDistancia = itemView.findViewById(R.id.txtDistancia);
            }
        }
    }

    /**
     * Each load row gets an action button chosen by its status: loading opens the loading screen,
     * and in-route opens the offline route or offers to download it.
     */
    public class CargasAdapter extends RecyclerView.Adapter<CargasAdapter.ViewHolder> {
        private List<ModeloCarga> lista;
        public CargasAdapter(List<ModeloCarga> lista) { this.lista = lista; }
        @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) { View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_carga, parent, false); return new ViewHolder(view); }
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ModeloCarga carga = lista.get(position);
            holder.txtNome.setText("Carga: " + carga.nome);
            holder.txtStatus.setText("Status: " + carga.status);
            // The button is made visible again on every bind because a recycled holder may have
            // hidden it for a load with another status.
            holder.btnAcao.setVisibility(View.VISIBLE);
            if (carga.status.equalsIgnoreCase("Carregando")) {
                holder.btnAcao.setText("Ver Carregamento"); holder.btnAcao.setBackgroundColor(Color.parseColor("#0078D4"));
                holder.btnAcao.setOnClickListener(v -> { Intent intent = new Intent(v.getContext(), CarregamentoActivity.class); intent.putExtra("carga", carga.nome); v.getContext().startActivity(intent); });
            } else if (carga.status.equalsIgnoreCase("Em rota")) {
                // The offline route is offered only when the load exists in local cargas;
                // otherwise the download button posts to URL_BAIXAR if online.
                if(isCargaBaixada(carga.nome)) {
                    holder.btnAcao.setText("Ver Rota (Offline)"); holder.btnAcao.setBackgroundColor(Color.parseColor("#28A745"));
                    holder.btnAcao.setOnClickListener(v -> { Intent intent = new Intent(v.getContext(), EntregasActivity.class); intent.putExtra("carga", carga.nome); v.getContext().startActivity(intent); });
                } else {
                    holder.btnAcao.setText("⬇ Baixar Rota"); holder.btnAcao.setBackgroundColor(Color.parseColor("#FF9800"));
                    holder.btnAcao.setOnClickListener(v -> { if(isOnline()) baixarRotaAPI(carga.nome); else Toast.makeText(v.getContext(), "Sem internet", Toast.LENGTH_SHORT).show(); });
                }
            } else { holder.btnAcao.setVisibility(View.GONE); }
        }
        @Override public int getItemCount() { return lista.size(); }
        public class ViewHolder extends RecyclerView.ViewHolder { TextView txtNome, txtStatus; Button btnAcao; public ViewHolder(@NonNull View itemView) { super(itemView); txtNome = itemView.findViewById(R.id.txtNomeCarga); txtStatus = itemView.findViewById(R.id.txtStatusCarga); btnAcao = itemView.findViewById(R.id.btnAcaoCarga); } }
    }
    /**
     * Holds one load's id and status as displayed. The status is compared ignoring case to choose
     * the row's action.
     */
    public class ModeloCarga { String nome, status; public ModeloCarga(String n, String s) { nome=n; status=s; } }
}
