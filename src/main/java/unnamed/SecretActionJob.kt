/*
 * Runs three user actions as suspend calls, each doing its blocking store or encryption work on
 * the IO dispatcher inside runCatching and reporting the outcome by writing into the caller's
 * status State. Restoring always calls the unlock callback first, and encrypting does so only in
 * passphrase mode, before any work begins. Results reach the caller through the passed-in State
 * objects, not return values.
 */
package unnamed

import android.content.Context
import android.net.Uri
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Suspend bodies for adding a recipient, restoring a backup and encrypting text. */
class SecretActionJob {

    suspend fun addRecipient(
        store: SecretStore,
        key: String,
        label: String,
        recipients: State,
        status: State,
    ) {
        // Any exception from the store is caught here and shown with the same invalid-key message.
        val res =
            runCatching { withContext(Dispatchers.IO) { store.addRecipient(key, label) } }
        if (res.isSuccess) {
            reloadRecipients(store, recipients)
            status.value = StatusSuccess("Recipient saved")
        }
        if (res.exceptionOrNull() != null) {
            status.value = StatusError("Not a valid age or SSH public key")
        }
    }

    suspend fun restoreBackup(
        unlock: suspend () -> Boolean,
        passphrase: CharArray,
        status: State,
        context: Context,
        store: SecretStore,
        uri: Uri,
        target: ReloadTarget,
    ) {
        // Cancelling also blanks the passphrase before returning.
        if (!unlock()) {
            Arrays.fill(passphrase, ' ')
            status.value = StatusError("Unlock cancelled")
            return
        }
        status.value = StatusBusy("Restoring…")
        val res = runCatching {
            withContext(Dispatchers.IO) { store.restoreBackup(context, uri, passphrase) }
        }
        // The passphrase is wiped whether the restore worked or not.
        Arrays.fill(passphrase, ' ')
        val error = res.exceptionOrNull()
        status.value = if (error == null) {
            val restored = res.getOrThrow()
            StatusSuccess("Imported ${restored.imported}, skipped ${restored.skipped}")
        } else {
            // When errorMessageOf yields null, the generic passphrase-or-backup message is used.
            StatusError(errorMessageOf(error) ?: "Wrong passphrase or invalid backup")
        }
        // Reloading runs after both a successful and a failed restore.
        refreshAfterRestore(store, target)
    }

    suspend fun encryptWithPassphrase(
        unlock: suspend () -> Boolean,
        mode: State,
        status: State,
        recipients: List<String>,
        input: State,
        output: State,
    ) {
        // Only passphrase mode asks the user to unlock first.
        if (mode.value == EncryptionMode.PASSPHRASE && !unlock()) {
            status.value = StatusError("Unlock cancelled")
            return
        }
        val res = runCatching {
            // A non-String input makes this cast throw, which runCatching turns into an Encryption
            // failed status.
            val text = input.value as String
            withContext(Dispatchers.IO) { encryptText(recipients, text) }
        }
        val error = res.exceptionOrNull()
        status.value = if (error == null) {
            output.value = String(res.getOrThrow(), Charsets.UTF_8)
            StatusIdle
        } else if (error is OutOfMemoryError) {
            StatusError("Not enough memory to encrypt with a passphrase on this device.")
        } else {
            StatusError("Encryption failed: ${error.message ?: error}")
        }
    }
}
