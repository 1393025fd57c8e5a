/*
 * Keeps public keys with their labels in insertion order, restores missing entries from a
 * passphrase-encrypted backup, and encrypts text into ASCII-armored output for a list of keys.
 * Keys that do not start with "ssh-" must pass newRecipientStanzaWriter before they are stored. A
 * restore only adds keys that are not already present. reloadRecipients then copies the map into a
 * State holder.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.exceptionfactory.jagged.framework.armor.ArmoredEncryptingChannelFactory
import com.exceptionfactory.jagged.x25519.X25519RecipientStanzaWriterFactory.newRecipientStanzaWriter
import java.io.*
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.util.Properties
import javax.crypto.*
import javax.crypto.spec.*

class State(var value: Any? = null)

data class StatusSuccess(val message: String)
data class StatusError(val message: String)
data class StatusBusy(val message: String)
object StatusIdle

enum class EncryptionMode { PASSPHRASE, RECIPIENTS }

class ReloadTarget(val recipients: State)

class Restored(val imported: Int, val skipped: Int)

class SecretStore {
    val recipients = LinkedHashMap<String, String>()

    fun addRecipient(key: String, label: String) {
        // If newRecipientStanzaWriter throws on a malformed key, the assignment below never runs,
        // so the map stays unchanged.
        if (!key.startsWith("ssh-")) newRecipientStanzaWriter(key)
        recipients[key] = label
    }

    // A backup: 16-byte salt, 12-byte nonce, AES-GCM over Properties text (key = label), keyed by
    // PBKDF2WithHmacSHA256 of passphrase and salt (100000 rounds, 256 bits).
    fun restoreBackup(context: Context, uri: Uri, passphrase: CharArray): Restored {
        val data = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val spec = PBEKeySpec(passphrase, data.copyOf(16), 100000, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit GCM tag is checked in doFinal, which throws on a wrong passphrase or altered
        // bytes. The nonce is bytes 16 to 27, so the ciphertext starts at offset 28.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 16, 12))
        val backup = Properties().apply { load(cipher.doFinal(data, 28, data.size - 28).inputStream().reader()) }
        // Existing labels are never overwritten. For example, if the backup holds A and B and the
        // store already has A, then new is {B} and the result is Restored(1, 1).
        val new = backup.stringPropertyNames() - recipients.keys
        new.forEach { recipients[it] = backup.getProperty(it) }
        return Restored(new.size, backup.size - new.size)
    }
}

/**
 * toMap copies the entries, so later changes to the store do not show in the State until this runs
 * again.
 */
fun reloadRecipients(store: SecretStore, recipients: State) { recipients.value = store.recipients.toMap() }

fun refreshAfterRestore(store: SecretStore, target: ReloadTarget) = reloadRecipients(store, target.recipients)

/**
 * Any other error gives null, leaving the message to the caller.
 */
fun errorMessageOf(error: Throwable) = if (error is FileNotFoundException) "Backup not found" else null

fun encryptText(recipients: List<String>, text: String): ByteArray {
    val out = ByteArrayOutputStream()
    // Closing the channel through use finishes the armored output before out is read.
    ArmoredEncryptingChannelFactory()
        .newEncryptingChannel(Channels.newChannel(out), recipients.map { newRecipientStanzaWriter(it) })
        .use { it.write(ByteBuffer.wrap(text.toByteArray())) }
    return out.toByteArray()
}
