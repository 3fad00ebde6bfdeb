package com.example.frotaconnect;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Map;

/**
 * Foreground service that posts the last known location to the server every 30 seconds while it
 * runs. It has no binding; it is driven only through start intents.
 */
public class RastreamentoService extends Service {

    // Configurações Iniciais
    private String URL_API = "https://frota.example/api/api_salvar_posicao.php";
    private FusedLocationProviderClient fusedLocationClient;
    private Handler handler;
    private Runnable runnable;
    private String nomeUsuario;

    // Configurações de Notificação (Obrigatório para rodar em background)
    private static final String CHANNEL_ID = "RastreamentoChannel";
    private static final int NOTIFICATION_ID = 123;

    @Override
    public void onCreate() {
        super.onCreate();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        handler = new Handler(Looper.getMainLooper());
        criarCanalNotificacao();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recebe o nome do usuário enviado no Intent
        if (intent != null) {
            nomeUsuario = intent.getStringExtra("usuario");
        }

        // Prepara o serviço para rodar em primeiro plano (evita que o Android o mate)
        Notification notification = criarNotificacao();
        // Must run on every start command, before tracking begins, so the service is promoted to
        // foreground with the channel created in onCreate.
        startForeground(NOTIFICATION_ID, notification);

        // Inicia o loop de rastreamento
        iniciarRastreamento();

        // Se o serviço for morto, tenta reiniciar sozinho
        return START_STICKY;
    }

    private void iniciarRastreamento() {
        // Each start command builds and posts a new runnable, and only the newest is kept in this
        // field; the loop of an earlier start is removed first, so one loop runs and onDestroy can
        // cancel it.
        handler.removeCallbacks(runnable);
        runnable = new Runnable() {
            @Override
            public void run() {
                enviarLocalizacao();
                // Agenda a próxima execução para daqui a 30 segundos
                handler.postDelayed(this, 30000);
            }
        };
        // The first send happens right away on the main looper, and each run schedules itself
        // again 30000 ms later.
        handler.post(runnable);
    }

    private void enviarLocalizacao() {
        // Without the fine location permission this cycle sends nothing, but the loop keeps
        // rescheduling.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return; // Se não tiver permissão, não faz nada
        }

        // Uses the cached last location, which may be stale or null. A null result means nothing
        // is sent for this cycle.
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                enviarParaServidor(location);
            }
        });
    }

    private void enviarParaServidor(Location loc) {
        StringRequest request = new StringRequest(Request.Method.POST, URL_API,
                response -> {
                    Log.d("RASTREAMENTO", "Enviado: " + response);
                },
                error -> Log.e("RASTREAMENTO", "Erro envio")) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // If no "usuario" extra was ever received, the server gets the placeholder name
                // instead of an empty field.
                params.put("usuario", nomeUsuario != null ? nomeUsuario : "Desconhecido");
                params.put("latitude", String.valueOf(loc.getLatitude()));
                params.put("longitude", String.valueOf(loc.getLongitude()));
                return params;
            }
        };
        // Envia a requisição pela fila do Volley
        FilaRequisicoes.get(this).add(request);
    }

    // --- MÉTODOS DE NOTIFICAÇÃO (Necessários para rodar em segundo plano) ---

    private Notification criarNotificacao() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Frota Connect")
                .setContentText("Rastreamento ativo em segundo plano")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation) // Ícone padrão do sistema
                .setPriority(NotificationCompat.PRIORITY_LOW);
        return builder.build();
    }

    private void criarCanalNotificacao() {
        // Low importance keeps the ongoing notification quiet. Creating a channel that already
        // exists with this id does not add a second one.
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Canal de Rastreamento",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable); // Interrompe o loop de rastreamento
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
