package io.github.dalnotor.lichat

import androidx.compose.runtime.MutableState
import io.github.dalnotor.lichat.core.Account

/** Die eigenen Geräte laden; ohne Ergebnis eine leere Liste. */
fun loadDevices(account: Account, devices: MutableState<List<Account.OwnDevice>>) {
    // A null result empties the list instead of keeping older devices.
    work({ account.myDevices() }) { found, _ -> devices.value = found ?: emptyList() }
}
