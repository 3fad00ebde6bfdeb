package com.example.frotaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.example.frotaconnect.stubs.ServidorFrota;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MotoristaActivityTest extends TesteFrota {

    @Test
    public void inicioMostraSoAsCargasDoUsuarioComOBotaoDoStatus() {
        MotoristaActivity tela = entrarComoJoao();
        assertEquals("🚚 Olá, João Silva", texto(tela.getWindow().getDecorView(), R.id.txtBemVindo));
        // João sees three of his cargas. C300 is not listed, and C500 shows no action button.
        assertEquals(3, linhas(cargas(tela)).size());
        assertEquals("Ver Carregamento", texto(cartao(tela, "C100"), R.id.btnAcaoCarga));
        assertEquals("⬇ Baixar Rota", texto(cartao(tela, "C200"), R.id.btnAcaoCarga));
        assertEquals(View.GONE, cartao(tela, "C500").findViewById(R.id.btnAcaoCarga).getVisibility());
        assertNull(cartao(tela, "C300"));

        cartao(tela, "C100").findViewById(R.id.btnAcaoCarga).performClick();
        Intent aberta = shadowOf(tela).getNextStartedActivity();
        assertEquals(CarregamentoActivity.class.getName(), aberta.getComponent().getClassName());
        assertEquals("C100", aberta.getStringExtra("carga"));
    }

    @Test
    public void conferenteNaoTemKmNemPontoENaoVeCargasEmRotaDeOutros() {
        MotoristaActivity tela = entrar("maria@frota.example", "abcd").get();
        // No helper waits for this list, so the test waits until the adapter has items.
        esperar(() -> cargas(tela).getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, tela.findViewById(R.id.navKm).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.navPonto).getVisibility());
        assertEquals(1, linhas(cargas(tela)).size());
        assertNotNull(cartao(tela, "C100"));
        // A conferente is never asked for any permission, so no tracking starts.
        assertNull(shadowOf(tela).getLastRequestedPermission());
    }

    @Test
    public void baixarRotaGuardaNoSQLiteEAbreAsEntregas() {
        MotoristaActivity tela = baixarRotaC200();
        // A downloaded route is stored locally as Em rota.
        assertEquals(1, contar("SELECT * FROM cargas WHERE carga = 'C200' AND status_ = 'Em rota'"));
        assertEquals(2, contar("SELECT * FROM pedidos WHERE carga = 'C200'"));
        assertEquals(3, contar("SELECT * FROM produtos_pedido WHERE pedido IN ('2001', '2002')"));
        // Weight and unit price are stored as the text received, for example '1.5' and '19.90'.
        assertEquals(1, contar("SELECT * FROM produtos_pedido WHERE codigo_produto = 'TB50' AND peso = '1.5' AND valor_unitario = '19.90'"));

        cartao(tela, "C200").findViewById(R.id.btnAcaoCarga).performClick();
        Intent aberta = shadowOf(tela).getNextStartedActivity();
        assertEquals(EntregasActivity.class.getName(), aberta.getComponent().getClassName());
        assertEquals("C200", aberta.getStringExtra("carga"));
    }

    @Test
    public void offlineMostraAsCargasLocaisEmRota() {
        baixarRotaC200();
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MotoristaActivity tela = iniciar(MotoristaActivity.class, new Intent(contexto, MotoristaActivity.class));
        assertEquals(1, linhas(cargas(tela)).size());
        assertEquals("Ver Rota (Offline)", texto(cartao(tela, "C200"), R.id.btnAcaoCarga));

        tela.findViewById(R.id.btnAtualizar).performClick();
        assertEquals("Sem internet. Mostrando dados locais.", ShadowToast.getTextOfLatestToast());
        // Refreshing while offline only shows a toast and leaves the local list unchanged.
        assertEquals(1, linhas(cargas(tela)).size());
    }

    @Test
    public void atualizarRecarregaOQueMudouNoServidor() throws Exception {
        MotoristaActivity tela = entrarComoJoao();
        // The new carga is matched to João by the motorista name.
        ServidorFrota.tabela("cargas").put(new JSONObject().put("carga", "C600").put("status_", "Carregando")
                .put("motorista", "João Silva"));
        tela.findViewById(R.id.btnAtualizar).performClick();
        // The toast appears right away, before the server answers.
        assertEquals("Atualizando dados...", ShadowToast.getTextOfLatestToast());
        esperar(() -> cartao(tela, "C600") != null);
        assertEquals(4, linhas(cargas(tela)).size());
    }

    @Test
    public void cargaBaixadaQueSaiuDeRotaAvisaERemoveOsDadosLocais() throws Exception {
        MotoristaActivity tela = baixarRotaC200();
        // Index 1 of the stub cargas is C200, as the dialog text confirms.
        ServidorFrota.tabela("cargas").getJSONObject(1).put("status_", "Finalizada");
        tela.findViewById(R.id.btnAtualizar).performClick();
        esperar(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog alerta = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("A carga C200 mudou para 'Finalizada'. Dados locais antigos serão removidos.",
                shadowOf(alerta).getMessage().toString());
        // The card disappears before confirming. Local rows are deleted only after OK.
        assertNull(cartao(tela, "C200"));

        alerta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, contar("SELECT * FROM cargas"));
        assertEquals(0, contar("SELECT * FROM pedidos"));
        assertEquals(0, contar("SELECT * FROM produtos_pedido"));
    }

    @Test
    public void viagemIniciaEEncerraComHistorico() {
        MotoristaActivity tela = entrarComoJoao();
        tela.findViewById(R.id.navKm).performClick();
        assertEquals(View.VISIBLE, tela.findViewById(R.id.layoutRegistroKm).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.layoutInicio).getVisibility());
        Button registrar = tela.findViewById(R.id.btnRegistrar);
        EditText km = tela.findViewById(R.id.editKmManual);
        RecyclerView historico = tela.findViewById(R.id.recyclerHistorico);
        Spinner veiculos = tela.findViewById(R.id.spinnerVeiculos);
        // Vehicles come from the server, and registering needs one selected.
        esperar(() -> veiculos.getSelectedItem() != null);

        km.setText("5000");
        registrar.performClick();
        esperarToast("Viagem iniciada!");
        esperar(() -> "Encerrar Viagem (Início: 5000)".equals(registrar.getText().toString()));
        View emAndamento = linhas(historico).get(0);
        assertEquals("ABC1D23", texto(emAndamento, R.id.txtPlacaHist));
        assertEquals("Em andamento...", texto(emAndamento, R.id.txtDataHoraFim));

        km.setText("4000");
        registrar.performClick();
        // A final km below the start is refused and the trip stays open.
        esperarToast("Erro: KM final menor que o inicial (5000).");

        km.setText("5120");
        registrar.performClick();
        esperarToast("Viagem encerrada!");
        esperar(() -> "Iniciar Viagem".equals(registrar.getText().toString()));
        View encerrada = linhas(historico).get(0);
        assertEquals("Fim: 5120 km", texto(encerrada, R.id.txtKmFinal));
        // 5120 − 5000 = 120 km.
        assertEquals("Rodado: 120 km", texto(encerrada, R.id.txtDistancia));
        // The end time is the current time, formatted as dd/MM - HH:mm.
        assertTrue(texto(encerrada, R.id.txtDataHoraFim).matches("\\d\\d/\\d\\d - \\d\\d:\\d\\d"));
        // Row 1 is the trip the stub already had.
        assertEquals("01/12 - 08:00", texto(linhas(historico).get(1), R.id.txtDataHoraInicio));
    }

    @Test
    public void kmVazioPedeOKmInicial() {
        MotoristaActivity tela = entrarComoJoao();
        tela.findViewById(R.id.navKm).performClick();
        tela.findViewById(R.id.btnRegistrar).performClick();
        assertEquals("Digite o KM Inicial!", ShadowToast.getTextOfLatestToast());
        // The stub still has only its one original trip.
        assertEquals(1, ServidorFrota.tabela("viagens").length());
    }

    @Test
    public void motoristaComLocalizacaoPermitidaIniciaORastreamentoEOUploadFicaAgendadoUmaVez() throws Exception {
        // Location is granted before login, so tracking can start. Notifications are not granted,
        // so they are requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MotoristaActivity tela = entrarComoJoao();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric never answers permission requests, so the result is fed by hand. The service
        // starts even with notifications denied.
        tela.onRequestPermissionsResult(999, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent servico = shadowOf(tela.getApplication()).getNextStartedService();
        assertEquals(RastreamentoService.class.getName(), servico.getComponent().getClassName());
        assertEquals("João Silva", servico.getStringExtra("usuario"));

        // A second start of the home screen must not enqueue another upload.
        iniciar(MotoristaActivity.class, new Intent(contexto, MotoristaActivity.class));
        List<WorkInfo> trabalhos = WorkManager.getInstance(contexto).getWorkInfosByTag(UploadWorker.class.getName()).get();
        assertEquals(1, trabalhos.size());
        assertEquals(WorkInfo.State.ENQUEUED, trabalhos.get(0).getState());
    }

    @Test
    public void sairLimpaTabelasESessaoEVoltaAoLogin() {
        MotoristaActivity tela = baixarRotaC200();
        tela.findViewById(R.id.btnLogout).performClick();
        assertEquals(0, contar("SELECT * FROM cargas"));
        assertEquals(0, contar("SELECT * FROM pedidos"));
        assertEquals(0, contar("SELECT * FROM produtos_pedido"));
        assertTrue(contexto.getSharedPreferences("SessaoUsuario", Context.MODE_PRIVATE).getAll().isEmpty());
        // Logging out stops location tracking.
        assertEquals(RastreamentoService.class.getName(), shadowOf(tela.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tela.isFinishing());
    }
}
