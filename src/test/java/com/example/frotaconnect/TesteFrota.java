package com.example.frotaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.volley.CacheDispatcher;
import com.example.frotaconnect.stubs.ServidorFrota;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Base dos testes: servidor stub com os dados semeados, WorkManager de teste e espera do looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteFrota {

    protected Context contexto;

    @Before
    public void prepararFrota() throws Exception {
        // Every test starts from the seeded server data; the first call in the JVM also starts the
        // HTTPS server.
        ServidorFrota.reiniciar();
        contexto = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(contexto);
    }

    /** Telas, adapters, serviço e sincronização enviam por uma fila só do Volley, sem abrir outras threads. */
    @After
    public void umaFilaDoVolleySo() {
        // Each started Volley queue runs one CacheDispatcher thread, so zero (no request sent) or
        // one passes.
        assertTrue("o app abriu mais de uma fila do Volley",
                Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count() <= 1);
    }

    /** Roda o looper principal (e o relógio dele) até a condição valer; respostas do Volley chegam por ele. */
    protected static void esperar(BooleanSupplier condicao) {
        // Wall-clock limit of 15 s, so a condition that never holds fails the test instead of
        // hanging it.
        long limite = System.currentTimeMillis() + 15000;
        while (!condicao.getAsBoolean()) {
            assertTrue("tempo esgotado esperando a condição", System.currentTimeMillis() < limite);
            // Runs due main-looper tasks and advances its clock 20 ms, so delayed posts also run;
            // the sleep gives the network threads real time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static void esperarToast(String texto) {
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T iniciar(Class<T> classe, Intent intent) {
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    /** Preenche e envia o login; devolve a tela para os testes lerem o que ela mostrou. */
    protected static LoginActivity tentarLogin(String login, String senha) {
        LoginActivity tela = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) tela.findViewById(R.id.editLogin)).setText(login);
        ((EditText) tela.findViewById(R.id.editSenha)).setText(senha);
        tela.findViewById(R.id.btnLogin).performClick();
        return tela;
    }

    /** Entra pela LoginActivity e abre a MotoristaActivity que ela inicia. */
    protected static ActivityController<MotoristaActivity> entrar(String login, String senha) {
        LoginActivity tela = tentarLogin(login, senha);
        // The next started activity is read only after the login screen finishes; if none was
        // started it is null and the next line throws.
        esperar(tela::isFinishing);
        Intent proxima = shadowOf(tela).getNextStartedActivity();
        assertEquals(MotoristaActivity.class.getName(), proxima.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the next screen is built from
        // the captured intent.
        return Robolectric.buildActivity(MotoristaActivity.class, proxima).setup();
    }

    protected static RecyclerView cargas(MotoristaActivity tela) {
        return tela.findViewById(R.id.recyclerCargas);
    }

    /** O cartão da carga na tela inicial, ou null. */
    protected static View cartao(MotoristaActivity tela, String carga) {
        return linha(cargas(tela), R.id.txtNomeCarga, "Carga: " + carga);
    }

    protected static MotoristaActivity entrarComoJoao() {
        MotoristaActivity tela = entrar("11111111111", "1234").get();
        // The cards arrive from the server asynchronously; before that, cartao finds no row.
        esperar(() -> cargas(tela).getAdapter().getItemCount() > 0);
        return tela;
    }

    /** Na tela inicial do João, "⬇ Baixar Rota" da carga C200, até o cartão virar "Ver Rota (Offline)". */
    protected static MotoristaActivity baixarRotaC200() {
        MotoristaActivity tela = entrarComoJoao();
        cartao(tela, "C200").findViewById(R.id.btnAcaoCarga).performClick();
        esperarToast("Rota salva!");
        esperar(() -> "Ver Rota (Offline)".equals(texto(cartao(tela, "C200"), R.id.btnAcaoCarga)));
        return tela;
    }

    /** Mede e posiciona a lista para que todas as linhas existam, e devolve as views das linhas. */
    protected static List<View> linhas(RecyclerView lista) {
        // Width exactly 1080 px, height unspecified: the list measures to its full content height,
        // so every row is laid out, not only those that fit a screen.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        lista.layout(0, 0, 1080, lista.getMeasuredHeight());
        List<View> views = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) views.add(lista.getChildAt(i));
        return views;
    }

    /** A linha da lista cujo TextView idTexto mostra o texto dado, ou null. */
    protected static View linha(RecyclerView lista, int idTexto, String texto) {
        for (View v : linhas(lista)) {
            if (texto.equals(((TextView) v.findViewById(idTexto)).getText().toString())) return v;
        }
        return null;
    }

    protected static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** Quantas linhas a consulta devolve no banco local do app. */
    protected int contar(String sql, String... args) {
        try (Cursor c = new DatabaseHelper(contexto).getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        }
    }
}
