/*
 * Draws the controlled phone's screen with Jetpack Compose from the view model's state flow, which
 * is collected as Compose state so that every new value recomposes the tree. ControlledScreen
 * chooses between a pairing view and a home view based only on whether a pairing code exists. It
 * passes generateCode and markDone down as plain callbacks, so the private composables never touch
 * the view model. The home view shows the block banner, a device-owner warning, the code, the
 * blocked package names and one card per task, with buttons that depend on the task's status.
 */
package com.velvemex.controlado

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvemex.shared.PresetApps
import com.velvemex.shared.TaskItem
import com.velvemex.shared.TaskStatus

/**
 * UI do celular CONTROLADO.
 *
 * Modos:
 *  - sem codigo gerado: mostrar "Gerar codigo de pareamento". Esse
 *    e o passo que vincula este celular ao app Controlador.
 *  - com codigo gerado: home com status (apps bloqueados) e a lista
 *    de tarefas com botao "Marcar como feito".
 */
@Composable
fun ControlledScreen(vm: ControlledViewModel) {
    // Reading through the delegate means any new value from vm.state recomposes this function.
    val state by vm.state.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "UnlockTask",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))

        // The error card sits above both modes whenever error is non-null. OK only calls
        // clearError, so the card stays until the view model sets error back to null.
        state.error?.let { err ->
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer
                )
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(err, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = vm::clearError) { Text("OK") }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // The mode depends on pairingCode alone. Once a code exists, the pairing view does not
        // come back unless the view model clears the code.
        if (state.pairingCode == null) {
            PairingContent(state, vm::generateCode)
        } else {
            HomeContent(state, vm::markDone)
        }
    }
}

@Composable
private fun PairingContent(
    state: ControlledUiState,
    onGenerate: () -> Unit
) {
    Text(
        "Este e o celular controlado. Gere um codigo e passe esse codigo " +
            "para a pessoa que vai criar as tarefas no app UnlockTask " +
            "Controlador.",
        style = MaterialTheme.typography.bodyLarge
    )
    Spacer(Modifier.height(16.dp))
    // While isGeneratingCode is true the button is replaced by a spinner, so generate cannot be
    // tapped again until that flag drops.
    if (state.isGeneratingCode) {
        CircularProgressIndicator()
    } else {
        Button(onClick = onGenerate, modifier = Modifier.fillMaxWidth()) {
            Text("Gerar codigo de pareamento")
        }
    }
}

@Composable
private fun HomeContent(
    state: ControlledUiState,
    onMarkDone: (String) -> Unit
) {
    // The banner's colour and text follow state.isBlocked as given. The task list is not used to
    // derive it here.
    StatusBanner(state.isBlocked)
    Spacer(Modifier.height(8.dp))

    // Aviso em destaque quando o app nao e Device Owner.
    if (!state.isDeviceOwner) {
        // The adb command text names this package and an AdminReceiver class. If either is
        // renamed, this text must be edited to match.
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.errorContainer
            )
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    "ATENCAO: este app NAO esta como Device Owner.\n\n" +
                        "Sem isso, o bloqueio nao funciona de verdade. " +
                        "Conecte o celular no computador e rode:\n\n" +
                        "adb shell dpm set-device-owner " +
                        "com.velvemex.controlado/.AdminReceiver\n\n" +
                        "Depois feche e abra este app de novo.",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(Modifier.height(8.dp))
    }

    // Codigo de pareamento atual, para entregar ao Controlador.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                "Codigo para o controlador",
                style = MaterialTheme.typography.labelLarge
            )
            // The empty fallback is not reached through ControlledScreen, because HomeContent is
            // only called when pairingCode is non-null.
            Text(
                state.pairingCode ?: "",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    // The spinner is drawn above the lists. The lists keep showing their last values while
    // loading.
    if (state.isLoading) {
        CircularProgressIndicator()
        Spacer(Modifier.height(8.dp))
    }

    // Mostra o nome do preset quando o pacote for conhecido, senao o
    // proprio nome do pacote.
    if (state.blockedPackages.isNotEmpty()) {
        Text("Apps na lista de bloqueio:", fontWeight = FontWeight.SemiBold)
        // Each package does a linear search of PresetApps.list, and the first entry with a
        // matching pacote supplies the name. A package missing from the presets is printed as its
        // raw package string.
        state.blockedPackages.forEach { pkg ->
            val nome = PresetApps.list
                .firstOrNull { it.pacote == pkg }?.nome ?: pkg
            Text("- $nome")
        }
        Spacer(Modifier.height(12.dp))
    }

    Text("Minhas tarefas", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))

    // The empty-list message is held back while isLoading is true. This stops an empty list in the
    // middle of a load from claiming the apps are free.
    if (state.tasks.isEmpty() && !state.isLoading) {
        Text("Nenhuma tarefa por enquanto. Apps liberados.")
    }

    // Items are keyed by task id, so each card keeps its identity when the list changes order. Ids
    // must be unique within state.tasks, because LazyColumn rejects duplicate keys.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The lambda captures this item's id, so tapping the card's button sends markDone the id
        // of exactly that task.
        items(state.tasks, key = { it.id }) { t ->
            TaskCard(task = t, onMarkDone = { onMarkDone(t.id) })
        }
    }
}

@Composable
private fun StatusBanner(blocked: Boolean) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (blocked)
                MaterialTheme.colorScheme.errorContainer
            else
                MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                if (blocked) "APPS BLOQUEADOS" else "APPS LIBERADOS",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                if (blocked)
                    "Cumpra as tarefas abaixo para liberar os aplicativos."
                else
                    "Tudo certo! Nenhuma tarefa pendente.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun TaskCard(
    task: TaskItem,
    onMarkDone: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            // weight(1f) gives the title all the width the status label does not need. This keeps
            // the label pinned to the right edge.
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    task.titulo,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    statusLabel(task.status),
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Descriptions that are empty or only whitespace are skipped entirely.
            if (task.descricao.isNotBlank()) {
                Text(task.descricao, style = MaterialTheme.typography.bodyMedium)
            }
            // Estado por tarefa:
            //   PENDENTE / RECUSADA -> mostra "Marcar como feito" (a
            //       pessoa precisa fazer a tarefa)
            //   AGUARDANDO_APROVACAO -> so um aviso de que falta a
            //       aprovacao do Controlador
            //   APROVADA -> nao mostra nada
            val canMarkDone = task.status == TaskStatus.PENDENTE ||
                task.status == TaskStatus.RECUSADA
            // RECUSADA satisfies both this check and the one further down, so a rejected task
            // shows the button and the retry hint. AGUARDANDO_APROVACAO shows only its hint, and
            // APROVADA shows neither.
            if (canMarkDone) {
                Spacer(Modifier.height(8.dp))
                Button(onClick = onMarkDone) {
                    Text("Marcar como feito")
                }
            }
            if (task.status == TaskStatus.AGUARDANDO_APROVACAO) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Feito! Esperando a aprovacao de quem controla.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (task.status == TaskStatus.RECUSADA) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Nao foi aceito. Faca de novo e marque outra vez.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * The when has no else branch, so it has to name every TaskStatus case to compile. Adding a status
 * therefore forces a label to be added here.
 */
private fun statusLabel(status: TaskStatus): String = when (status) {
    TaskStatus.PENDENTE -> "Pendente"
    TaskStatus.AGUARDANDO_APROVACAO -> "Aguardando aprovacao"
    TaskStatus.APROVADA -> "Aprovada"
    TaskStatus.RECUSADA -> "Recusada"
}
