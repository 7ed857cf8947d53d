package com.velvemex.controlado

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.velvemex.shared.UnlockCalculator
import com.velvemex.shared.UnlockTaskApi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sincroniza o controlado com o servidor UnlockTask a cada 15 minutos
 * e aplica o bloqueio conforme o estado recebido.
 */
class SyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Sem pareamento: nada para sincronizar ainda — sai com sucesso barato.
        val codigo = Prefs.pairingCode(applicationContext) ?: return Result.success()

        // Any exception while fetching, such as network, HTTP or JSON errors, returns retry, and
        // WorkManager reschedules the run with its backoff.
        val estado = try {
            withContext(Dispatchers.IO) {
                UnlockTaskApi().obterEstado(codigo)
            }
        } catch (e: Exception) {
            // Falha ao obter o estado: deixa o WorkManager tentar depois.
            return Result.retry()
        }

        return try {
            // The state is saved only after BlockManager.apply returns, so if apply throws, the
            // previously saved state stays as it was.
            val bloqueado = UnlockCalculator.isBlocked(estado.tarefas)
            BlockManager.apply(applicationContext, estado.blockedPackages, bloqueado)
            Prefs.saveLastState(applicationContext, bloqueado, estado.blockedPackages)
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        /**
         * Queued work is found by these unique names. Renaming one leaves work already queued
         * under the old name running.
         */
        private const val PERIODIC_NAME = "unlocktask-sync-periodico"
        private const val ONE_TIME_NAME = "unlocktask-sync-agora"

        /** Agenda a sincronizacao a cada 15 minutos (duplicata e ignorada). */
        fun schedulePeriodic(context: Context) {
            // 15 minutes is WorkManager's minimum periodic interval. A shorter value would be
            // raised to it.
            val request = PeriodicWorkRequest.Builder(
                SyncWorker::class.java, 15, TimeUnit.MINUTES
            ).build()
            // KEEP leaves an already scheduled job untouched, so calling this on every start does
            // not reset its timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /** Dispara uma sincronizacao imediata, substituindo uma pendente. */
        fun enqueueOneTime(context: Context) {
            val request = OneTimeWorkRequest.Builder(SyncWorker::class.java).build()
            // REPLACE cancels a pending one-time sync, so a burst of requests collapses into a
            // single run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
