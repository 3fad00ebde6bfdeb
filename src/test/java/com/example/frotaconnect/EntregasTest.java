package com.example.frotaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.example.frotaconnect.stubs.ServidorFrota;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EntregasTest extends TesteFrota {

    /**
     * Kept so a test can build DataSyncManager with the home screen.
     */
    private MotoristaActivity inicio;

    /** Baixa a rota C200 na tela inicial do João e abre "Ver Rota (Offline)". */
    private EntregasActivity abrirRotaC200() {
        inicio = baixarRotaC200();
        cartao(inicio, "C200").findViewById(R.id.btnAcaoCarga).performClick();
        return iniciar(EntregasActivity.class, shadowOf(inicio).getNextStartedActivity());
    }

    private EntregaDetalheActivity abrirEntrega2001() {
        EntregasActivity entregas = abrirRotaC200();
        // 2001 is the only pending order, so it is row 0.
        linhas(entregas.findViewById(R.id.recyclerPendentes)).get(0).findViewById(R.id.btnAcao).performClick();
        return iniciar(EntregaDetalheActivity.class, shadowOf(entregas).getNextStartedActivity());
    }

    private static Dialog assinar(EntregaDetalheActivity tela, String nome, String doc) {
        tela.findViewById(R.id.btnFinalizarEntrega).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // Waits for layout. Before it, getSignatureBitmap would give a 1×1 image and the strokes
        // up to x=300 would fall outside it.
        esperar(() -> dialogo.findViewById(R.id.signatureView).getWidth() > 0);
        ((EditText) dialogo.findViewById(R.id.editNomeRecebedor)).setText(nome);
        ((EditText) dialogo.findViewById(R.id.editDocRecebedor)).setText(doc);
        View assinatura = dialogo.findViewById(R.id.signatureView);
        long t = SystemClock.uptimeMillis();
        // DOWN, MOVE, UP give one stroke of two segments starting at (20,20).
        assinatura.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        assinatura.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 120, 0));
        assinatura.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 60, 0));
        dialogo.findViewById(R.id.btnConfirmarAssinatura).performClick();
        return dialogo;
    }

    @Test
    public void rotaBaixadaSeparaPendentesDeEntregues() {
        EntregasActivity tela = abrirRotaC200();
        assertEquals(1, linhas(tela.findViewById(R.id.recyclerPendentes)).size());
        View pendente = linhas(tela.findViewById(R.id.recyclerPendentes)).get(0);
        assertEquals("Pedido 2001", texto(pendente, R.id.txtNumeroPedido));
        assertEquals("Iniciar Entrega", texto(pendente, R.id.btnAcao));
        View entregue = linhas(tela.findViewById(R.id.recyclerEntregues)).get(0);
        assertEquals("Pedido 2002", texto(entregue, R.id.txtNumeroPedido));

        entregue.findViewById(R.id.btnAcao).performClick();
        Intent pdf = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("https://frota-api.example/comprovantes/entrega_2002.pdf", pdf.getDataString());
        assertEquals("application/pdf", pdf.getType());
    }

    @Test
    public void itemEObservacoesFicamNoSQLiteENavegarAbreOMapa() {
        EntregaDetalheActivity tela = abrirEntrega2001();
        RecyclerView itens = tela.findViewById(R.id.recyclerItensEntrega);
        View registro = linha(itens, R.id.txtNomeProduto, "Registro 20mm");
        assertEquals("2 UN", texto(registro, R.id.txtQtdProduto));
        registro.findViewById(R.id.btnEntregue).performClick();
        ((EditText) linha(itens, R.id.txtNomeProduto, "Registro 20mm").findViewById(R.id.editObsItem)).setText("Caixa amassada");
        linha(itens, R.id.txtNomeProduto, "Registro 20mm").findViewById(R.id.btnSalvarItem).performClick();
        // Item status and note are written to local SQLite. Nothing goes to the server here.
        assertEquals(1, contar("SELECT * FROM produtos_pedido WHERE codigo_produto = 'RG20' AND status_ = 'Entregue' AND observacoes = 'Caixa amassada'"));
        assertEquals(1, contar("SELECT * FROM produtos_pedido WHERE codigo_produto = 'TB50' AND status_ = 'Pendente'"));

        ((EditText) tela.findViewById(R.id.editObsGeral)).setText("Entregar pelos fundos");
        tela.findViewById(R.id.btnSalvarObsGeral).performClick();
        assertEquals("Obs salva!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, contar("SELECT * FROM pedidos WHERE numero_pedido = '2001' AND observacoes = 'Entregar pelos fundos'"));

        tela.findViewById(R.id.btnAbrirGPS).performClick();
        Intent mapa = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        assertEquals("geo:0,0?q=Rua das Flores, 123 - Sorocaba", Uri.decode(mapa.getDataString()));
    }

    @Test
    public void finalizarSemNomePedeOsDados() {
        EntregaDetalheActivity tela = abrirEntrega2001();
        // Empty name with a filled document. The dialog must stay open and no signature row may be
        // written.
        Dialog dialogo = assinar(tela, "", "123");
        assertEquals("Preencha dados.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialogo.isShowing());
        assertEquals(0, contar("SELECT * FROM assinaturas"));
    }

    @Test
    public void entregaAssinadaGuardaAssinaturaGeraPdfECompartilha() throws Exception {
        EntregaDetalheActivity tela = abrirEntrega2001();
        assinar(tela, "Ana Costa", "12.345.678-9");
        assertEquals(1, contar("SELECT * FROM pedidos WHERE numero_pedido = '2001' AND status_ = 'Entregue'"));
        assertEquals(0, contar("SELECT * FROM produtos_pedido WHERE pedido = '2001' AND status_ <> 'Entregue'"));
        try (Cursor c = new DatabaseHelper(contexto).getReadableDatabase()
                .rawQuery("SELECT imagem, sincronizado FROM assinaturas WHERE pedido = '2001'", null)) {
            assertTrue(c.moveToFirst());
            byte[] png = Base64.decode(c.getString(0), Base64.DEFAULT);
            // Bytes 1 to 3 of the PNG file signature spell "PNG".
            assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
            // Stays 0 until UploadWorker sends the signature.
            assertEquals(0, c.getInt(1));
        }

        File pdf = new File(tela.getExternalFilesDir("Documents"), "entrega_2001.pdf");
        // PDF files begin with "%PDF".
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "US-ASCII"));
        Intent escolha = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", envio.getType());
        assertEquals("content://com.example.frotaconnect.provider/comprovantes/entrega_2001.pdf",
                envio.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The screen finishes asynchronously after the share chooser starts.
        esperar(tela::isFinishing);

        // A fresh list screen reads SQLite again, so both orders now show as delivered.
        EntregasActivity lista = iniciar(EntregasActivity.class, new Intent(contexto, EntregasActivity.class).putExtra("carga", "C200"));
        assertEquals(0, linhas(lista.findViewById(R.id.recyclerPendentes)).size());
        assertEquals(2, linhas(lista.findViewById(R.id.recyclerEntregues)).size());
        assertEquals("📄 Ver Pedido (PDF)", texto(linhas(lista.findViewById(R.id.recyclerEntregues)).get(0), R.id.btnAcao));
    }

    @Test
    public void itemComQuantidadeVaziaNaoImpedeORecibo() throws Exception {
        // Blanks one product's quantity in the stub before the route is downloaded, so the empty
        // value travels through SQLite into the receipt.
        ServidorFrota.tabela("produtos").getJSONObject(4).put("quantidade", "");
        EntregaDetalheActivity tela = abrirEntrega2001();
        assinar(tela, "Ana Costa", "12.345.678-9");
        assertTrue(new File(tela.getExternalFilesDir("Documents"), "entrega_2001.pdf").exists());
        esperar(tela::isFinishing);
        assertEquals(1, contar("SELECT * FROM assinaturas"));
    }

    @Test
    public void uploadWorkerEnviaAssinaturaEMarcaSincronizado() throws Exception {
        assinar(abrirEntrega2001(), "Ana Costa", "12.345.678-9");
        // The worker does not run until the test driver declares its constraints met.
        WorkInfo trabalho = WorkManager.getInstance(contexto).getWorkInfosByTag(UploadWorker.class.getName()).get().get(0);
        WorkManagerTestInitHelper.getTestDriver(contexto).setAllConstraintsMet(trabalho.getId());
        esperar(() -> contar("SELECT * FROM assinaturas WHERE sincronizado = 1") == 1);
        JSONObject enviada = ServidorFrota.tabela("assinaturas").getJSONObject(0);
        assertEquals("2001", enviada.getString("pedido"));
        assertFalse(enviada.getString("imagem").isEmpty());
        // The upload also changes the order status on the server.
        assertEquals("Entregue", ServidorFrota.tabela("pedidos").getJSONObject(2).getString("status_"));
    }

    @Test
    public void baixarDadosDoServidorRegravaAsTabelasLocais() {
        abrirRotaC200();
        boolean[] concluido = {false};
        // A one-element array lets the callback set a flag the lambda can capture.
        new DataSyncManager(inicio).baixarDadosDoServidor(() -> concluido[0] = true);
        esperar(() -> concluido[0]);
        assertEquals("Dados atualizados!", ShadowToast.getTextOfLatestToast());
        // A server download rewrites the local tables with every row the server returns (5 each),
        // not only the 2 orders of route C200.
        assertEquals(5, contar("SELECT * FROM cargas"));
        assertEquals(5, contar("SELECT * FROM pedidos"));
        assertEquals(1, contar("SELECT * FROM produtos_pedido WHERE codigo_produto = 'TB100' AND peso = '2.5' AND valor_unitario = '35.90'"));
    }
}
