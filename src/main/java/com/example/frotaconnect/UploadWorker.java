package com.example.frotaconnect;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Background job that hands pending uploads to DataSyncManager.
 */
public class UploadWorker extends Worker {

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Always reports success, even when the sync does nothing, so WorkManager never retries this
     * run.
     */
    @NonNull
    @Override
    public Result doWork() {
        // Instancia o Gerente de Dados
        DataSyncManager syncManager = new DataSyncManager(getApplicationContext());

        // Pede para ele enviar os dados pendentes
        syncManager.enviarDadosPendentes();

        // Retorna sucesso (para o Android saber que terminou)
        return Result.success();
    }
}
