package com.example.frotaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.frotaconnect.stubs.ServidorFrota;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class CarregamentoTest extends TesteFrota {

    /** Da tela inicial do João, "Ver Carregamento" da carga C100. */
    private static CarregamentoActivity abrirCarregamentoC100() {
        MotoristaActivity inicio = entrarComoJoao();
        cartao(inicio, "C100").findViewById(R.id.btnAcaoCarga).performClick();
        CarregamentoActivity tela = iniciar(CarregamentoActivity.class, shadowOf(inicio).getNextStartedActivity());
        // The order list fills only after the server answers, so the test waits for the adapter.
        esperar(() -> pedidos(tela).getAdapter() != null);
        return tela;
    }

    private static RecyclerView pedidos(CarregamentoActivity tela) {
        return tela.findViewById(R.id.recyclerPedidos);
    }

    private static PedidoDetalheActivity abrirPedido(CarregamentoActivity tela, String numero) {
        // Card labels read "<order> - Pedido <number>", for example "1 - Pedido 1001".
        View cartao = linha(pedidos(tela), R.id.txtNumeroPedido, ordem(numero) + " - Pedido " + numero);
        cartao.findViewById(R.id.btnAcao).performClick();
        Intent intent = shadowOf(tela).getNextStartedActivity();
        assertEquals(numero, intent.getStringExtra("pedido"));
        PedidoDetalheActivity detalhe = iniciar(PedidoDetalheActivity.class, intent);
        RecyclerView produtos = detalhe.findViewById(R.id.recyclerProdutos);
        esperar(() -> produtos.getAdapter() != null);
        return detalhe;
    }

    private static String ordem(String numero) {
        // C100 holds two orders, 1001 first, so any other number is taken as position 2.
        return numero.equals("1001") ? "1" : "2";
    }

    /**
     * Reads the stub table on every call, so waits see updates as they arrive. A missing code
     * fails the test with that code.
     */
    private static JSONObject produtoNoServidor(String codigo) {
        JSONArray produtos = ServidorFrota.tabela("produtos");
        for (int i = 0; i < produtos.length(); i++) {
            if (produtos.optJSONObject(i).optString("codigo_produto").equals(codigo)) return produtos.optJSONObject(i);
        }
        throw new AssertionError(codigo);
    }

    @Test
    public void listaOsPedidosEExpandeOsProdutos() {
        CarregamentoActivity tela = abrirCarregamentoC100();
        assertEquals("Carga: C100", ((TextView) tela.findViewById(R.id.txtTituloCarga)).getText().toString());
        assertEquals(2, linhas(pedidos(tela)).size());
        View primeiro = linhas(pedidos(tela)).get(0);
        assertEquals("1 - Pedido 1001", texto(primeiro, R.id.txtNumeroPedido));
        assertEquals("Iniciar Carregamento", texto(primeiro, R.id.btnAcao));
        assertEquals("Conferir Carregamento", texto(linhas(pedidos(tela)).get(1), R.id.btnAcao));
        assertEquals(View.GONE, tela.findViewById(R.id.btnFinalizarCarga).getVisibility());

        primeiro.findViewById(R.id.btnExpandir).performClick();
        // The row is looked up again after the click, so the assertions see it as bound after
        // expanding.
        View aberto = linhas(pedidos(tela)).get(0);
        LinearLayout itens = aberto.findViewById(R.id.layoutItens);
        assertEquals(View.VISIBLE, itens.getVisibility());
        assertEquals(3, itens.getChildCount());
        assertEquals("• TB100 - Tubo PVC 100mm", ((TextView) itens.getChildAt(1)).getText().toString());
        assertEquals("Fechar Produtos ▲", texto(aberto, R.id.btnExpandir));
    }

    @Test
    public void itensMarcadosEObservacaoChegamAoServidorEPedidoIncompletoDaErro() throws Exception {
        PedidoDetalheActivity detalhe = abrirPedido(abrirCarregamentoC100(), "1001");
        assertEquals("Casa das Tintas\nCampinas", ((TextView) detalhe.findViewById(R.id.txtClientePedido)).getText().toString());
        RecyclerView produtos = detalhe.findViewById(R.id.recyclerProdutos);
        View tubo = linha(produtos, R.id.txtNomeProduto, "Tubo PVC 100mm");
        tubo.findViewById(R.id.btnStatusCarregando).performClick();
        // Each status click is awaited on the server before the next one, so Carregando and then
        // Carregado arrive in that order.
        esperar(() -> "Carregando".equals(produtoNoServidor("TB100").optString("status_")));
        tubo.findViewById(R.id.btnStatusCarregado).performClick();
        esperar(() -> "Carregado".equals(produtoNoServidor("TB100").optString("status_")));

        View joelho = linha(produtos, R.id.txtNomeProduto, "Joelho 90 50mm");
        ((EditText) joelho.findViewById(R.id.editObs)).setText("Faltou 1 unidade");
        joelho.findViewById(R.id.btnSalvarObs).performClick();
        esperar(() -> "Faltou 1 unidade".equals(produtoNoServidor("JN50").optString("observacoes")));

        Button finalizar = detalhe.findViewById(R.id.btnFinalizarPedido);
        finalizar.performClick();
        // Only TB100 was marked Carregado and JN50 was not, so finishing is refused. The button
        // comes back enabled with its original text and the screen stays open.
        esperarToast("Erro: Há itens que ainda não foram carregados.");
        assertTrue(finalizar.isEnabled());
        assertEquals("✅ Finalizar Carregamento", finalizar.getText().toString());
        assertFalse(detalhe.isFinishing());
    }

    @Test
    public void ultimoPedidoCarregadoMostraCargaCompleta() throws Exception {
        PedidoDetalheActivity detalhe = abrirPedido(abrirCarregamentoC100(), "1001");
        RecyclerView produtos = detalhe.findViewById(R.id.recyclerProdutos);
        // Every product is marked Carregado, and both are confirmed on the server before
        // finishing.
        for (View produto : linhas(produtos)) produto.findViewById(R.id.btnStatusCarregado).performClick();
        esperar(() -> "Carregado".equals(produtoNoServidor("TB100").optString("status_"))
                && "Carregado".equals(produtoNoServidor("JN50").optString("status_")));

        detalhe.findViewById(R.id.btnFinalizarPedido).performClick();
        esperar(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog alerta = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("🚛 Carga Completa!", shadowOf(alerta).getTitle().toString());
        // The order status changes on the server, not only on screen.
        assertEquals("Carregado", ServidorFrota.tabela("pedidos").getJSONObject(0).getString("status_"));
        alerta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(detalhe.isFinishing());
    }

    @Test
    public void finalizarCargaSoApareceComTudoCarregadoEPoeACargaEmRota() throws Exception {
        CarregamentoActivity tela = abrirCarregamentoC100();
        Button finalizarCarga = tela.findViewById(R.id.btnFinalizarCarga);
        assertEquals(View.GONE, finalizarCarga.getVisibility());

        // Only order 0 changes in the stub, so the other C100 order must already count as loaded
        // for the button to appear.
        ServidorFrota.tabela("pedidos").getJSONObject(0).put("status_", "Carregado");
        // The list is re-read only when the refresh button is pressed.
        tela.findViewById(R.id.btnAtualizarLista).performClick();
        esperar(() -> finalizarCarga.getVisibility() == View.VISIBLE);
        assertEquals("🚀 Finalizar Carga", finalizarCarga.getText().toString());

        finalizarCarga.performClick();
        esperarToast("Carga C100 finalizada! Em rota.");
        assertTrue(tela.isFinishing());
        assertEquals("Em rota", ServidorFrota.tabela("cargas").getJSONObject(0).getString("status_"));
    }
}
