package com.example.frotaconnect;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * A fila do Volley do app inteiro: telas, adapters, serviço e sincronização enviam por ela, em vez
 * de abrir uma fila (com as threads dela) a cada requisição.
 */
public final class FilaRequisicoes {

    private static RequestQueue fila;

    private FilaRequisicoes() {}

    public static synchronized RequestQueue get(Context context) {
        // The queue is static and outlives any screen, so it is built on the application context.
        // The synchronized get makes concurrent first calls share one queue.
        if (fila == null) fila = Volley.newRequestQueue(context.getApplicationContext());
        return fila;
    }
}
