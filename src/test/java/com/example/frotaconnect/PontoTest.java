package com.example.frotaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.frotaconnect.stubs.ServidorFrota;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PontoTest extends TesteFrota {

    private MotoristaActivity inicio;

    /**
     * Grants every permission the point screen and tracking ask for. Also sets a current GPS fix
     * as the last known location.
     */
    private void permitirLocalizacao(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Location posicao = new Location(LocationManager.GPS_PROVIDER);
        posicao.setLatitude(latitude);
        posicao.setLongitude(longitude);
        posicao.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, posicao);
    }

    /** Entra como João e abre a aba Ponto. */
    private PontoActivity abrirPonto() {
        inicio = entrar("11111111111", "1234").get();
        inicio.findViewById(R.id.navPonto).performClick();
        return iniciar(PontoActivity.class, shadowOf(inicio).getNextStartedActivity());
    }

    private static Spinner tipo(PontoActivity tela) {
        return tela.findViewById(R.id.spinnerTipoPonto);
    }

    private static JSONObject ultimoPontoNoServidor() throws Exception {
        JSONArray pontos = ServidorFrota.tabela("pontos");
        return pontos.getJSONObject(pontos.length() - 1);
    }

    @Test
    public void pontoOnlineLevaAPosicaoEApareceNoHistorico() throws Exception {
        permitirLocalizacao(-23.5505, -46.6333);
        PontoActivity tela = abrirPonto();
        // The stub's last point is ENTRADA, so the spinner preselects the next type.
        esperar(() -> "PAUSA_ALMOCO".equals(tipo(tela).getSelectedItem()));
        tela.findViewById(R.id.btnRegistrarPonto).performClick();
        esperarToast("✅ Ponto registrado!");
        JSONObject ponto = ultimoPontoNoServidor();
        assertEquals("PAUSA_ALMOCO", ponto.getString("tipo"));
        assertEquals("-23.5505", ponto.getString("latitude"));
        assertEquals("-46.6333", ponto.getString("longitude"));

        ListView historico = tela.findViewById(R.id.listHistoricoPonto);
        // The history holds the stub's point plus the new one, newest first, with underscores
        // shown as spaces.
        esperar(() -> historico.getAdapter() != null && historico.getAdapter().getCount() == 2
                && "PAUSA ALMOCO".equals(((Map<?, ?>) historico.getAdapter().getItem(0)).get("linha1")));
        // The stub's earlier ENTRADA.
        assertEquals("10/12 08:00", ((Map<?, ?>) historico.getAdapter().getItem(1)).get("linha2"));
        // After registering, the spinner advances to the next type.
        esperar(() -> "VOLTA_ALMOCO".equals(tipo(tela).getSelectedItem()));
    }

    @Test
    public void relogioMostraAHoraEParaQuandoATelaEDestruida() {
        inicio = entrar("11111111111", "1234").get();
        inicio.findViewById(R.id.navPonto).performClick();
        // Threads are recorded before the screen starts, so the clock thread can be found as a new
        // thread running iniciarRelogio.
        Set<Thread> antes = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<PontoActivity> ponto = Robolectric.buildActivity(PontoActivity.class, shadowOf(inicio).getNextStartedActivity()).setup();
        esperar(() -> texto(ponto.get().getWindow().getDecorView(), R.id.txtRelogio).matches("\\d\\d:\\d\\d:\\d\\d"));
        Thread relogio = Thread.getAllStackTraces().keySet().stream().filter(t -> !antes.contains(t)
                && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getMethodName().contains("iniciarRelogio"))).findFirst().get();
        ponto.pause().stop().destroy(); // destruída sem terminar, como ao girar a tela
        // The clock thread must end on destroy even though the activity never called finish.
        esperar(() -> !relogio.isAlive());
    }

    @Test
    public void tipoRepetidoMostraOAvisoDoServidor() {
        permitirLocalizacao(-23.5, -46.6);
        PontoActivity tela = abrirPonto();
        esperar(() -> "PAUSA_ALMOCO".equals(tipo(tela).getSelectedItem()));
        // Index 0 is ENTRADA, the same type as the stub's last point.
        tipo(tela).setSelection(0);
        tela.findViewById(R.id.btnRegistrarPonto).performClick();
        esperar(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog alerta = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Atenção", shadowOf(alerta).getTitle().toString());
        assertEquals("O último ponto registrado já foi ENTRADA.", shadowOf(alerta).getMessage().toString());
        // The refused point is not stored.
        assertEquals(1, ServidorFrota.tabela("pontos").length());
    }

    @Test
    public void semPermissaoNaoRegistra() {
        // No permission was granted in this test.
        PontoActivity tela = abrirPonto();
        tela.findViewById(R.id.btnRegistrarPonto).performClick();
        assertEquals("Permissão de GPS necessária!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ServidorFrota.tabela("pontos").length());
    }

    @Test
    public void pontosOfflineVaoEmOrdemAoAbrirOnlineEORecusadoFica() throws Exception {
        permitirLocalizacao(-22.9, -43.2);
        abrirPonto();
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later.
        NetworkInfo rede = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        inicio.findViewById(R.id.navPonto).performClick();
        PontoActivity offline = iniciar(PontoActivity.class, shadowOf(inicio).getNextStartedActivity());
        offline.findViewById(R.id.btnRegistrarPonto).performClick(); // ENTRADA, repetida: o servidor recusa
        esperarToast("Salvo OFFLINE! Sincronize quando puder.");
        // Index 1 is PAUSA_ALMOCO.
        tipo(offline).setSelection(1);
        offline.findViewById(R.id.btnRegistrarPonto).performClick();
        // Both points are queued locally while offline.
        esperar(() -> contar("SELECT * FROM pontos_offline") == 2);
        assertEquals(1, contar("SELECT * FROM pontos_offline WHERE tipo = 'PAUSA_ALMOCO' AND latitude = '-22.9'"));
        assertEquals(1, ServidorFrota.tabela("pontos").length());

        shadowOf(cm).setActiveNetworkInfo(rede);
        inicio.findViewById(R.id.navPonto).performClick();
        PontoActivity online = iniciar(PontoActivity.class, shadowOf(inicio).getNextStartedActivity());
        // Opening the screen online sends the queue. The accepted PAUSA_ALMOCO is removed, and the
        // refused ENTRADA stays queued.
        esperar(() -> contar("SELECT * FROM pontos_offline WHERE tipo = 'PAUSA_ALMOCO'") == 0);
        assertEquals(1, contar("SELECT * FROM pontos_offline WHERE tipo = 'ENTRADA'"));
        assertEquals(2, ServidorFrota.tabela("pontos").length());
        assertEquals("PAUSA_ALMOCO", ultimoPontoNoServidor().getString("tipo"));
        assertEquals("-43.2", ultimoPontoNoServidor().getString("longitude"));
        esperar(() -> "VOLTA_ALMOCO".equals(tipo(online).getSelectedItem()));
    }

    @Test
    public void rastreamentoEnviaAPosicaoJaEACada30sEParaNoLogout() throws Exception {
        permitirLocalizacao(-23.0, -47.0);
        inicio = entrar("11111111111", "1234").get();
        Intent pedido = shadowOf(inicio.getApplication()).getNextStartedService();
        // Two start commands send two positions right away. Only one 30 s repeat may run, or the
        // count would pass 3.
        ServiceController<RastreamentoService> servico = Robolectric.buildService(RastreamentoService.class, pedido)
                .create().startCommand(0, 1).startCommand(0, 2);
        JSONArray posicoes = ServidorFrota.tabela("posicoes");
        esperar(() -> posicoes.length() == 2);
        JSONObject posicao = posicoes.getJSONObject(0);
        assertEquals("João Silva", posicao.getString("usuario"));
        assertEquals("-23.0", posicao.getString("latitude"));

        // Advances the main looper 30 s to fire the repeat.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        esperar(() -> posicoes.length() == 3);

        inicio.findViewById(R.id.btnLogout).performClick();
        assertEquals(RastreamentoService.class.getName(),
                shadowOf(inicio.getApplication()).getNextStoppedService().getComponent().getClassName());
        // stopService is only recorded, so destroy is called here to run onDestroy.
        servico.destroy();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // Lets any pending sends finish. The count must stay at 3 after the service is destroyed.
        for (int i = 0; i < 25; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(40); }
        assertEquals(3, posicoes.length());
        assertTrue(inicio.isFinishing());
    }
}
