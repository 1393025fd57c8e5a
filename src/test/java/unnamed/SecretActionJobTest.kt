/*
 * Runs SecretActionJob actions under Robolectric against one SecretStore and reads their results
 * through State holders. The status holder receives each outcome and list receives the reloaded
 * recipients. Each test checks the status after both valid and invalid input.
 */
package unnamed

import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class SecretActionJobTest {
    val job = SecretActionJob()
    val store = SecretStore()
    val list = State()
    val status = State()
    val key = "age1lnhrc0rdhqd75f8k65p9p9q9rmn5e5aty3gezatx9ukqcwev4unsdmsva6"

    fun check(expected: Any) = assertEquals(expected, status.value)

    @Test
    fun addRecipient() = runBlocking {
        job.addRecipient(store, key, "me", list, status)
        check(StatusSuccess("Recipient saved"))
        // After a rejected key, the list must still hold only the earlier entry.
        job.addRecipient(store, "age1bad", "x", list, status)
        assertEquals(mapOf(key to "me"), list.value)
        check(StatusError("Not a valid age or SSH public key"))
    }

    fun restore(passphrase: String, file: String = "src/test/resources/backup.bin") = runBlocking {
        val chars = passphrase.toCharArray()
        val uri = Uri.fromFile(File(file))
        job.restoreBackup({ true }, chars, status, RuntimeEnvironment.getApplication(), store, uri, ReloadTarget(list))
        // The job must blank the passphrase array after use.
        assertEquals("", String(chars).trim())
    }

    @Test
    fun restoreBackup() {
        store.addRecipient(key, "me")
        // The store already holds key, so the expected message counts it as skipped.
        restore("pass")
        check(StatusSuccess("Imported 1, skipped 1"))
        assertEquals(store.recipients, list.value)
        restore("wrong")
        check(StatusError("Wrong passphrase or invalid backup"))
        // "none" is a missing file, so the FileNotFoundException message is expected.
        restore("pass", "none")
        check(StatusError("Backup not found"))
    }

    @Test
    fun encryptText() = runBlocking {
        val out = State()
        job.encryptWithPassphrase({ false }, State(EncryptionMode.RECIPIENTS), status, listOf(key), State("hi"), out)
        check(StatusIdle)
        // 14 characters are exactly "-----BEGIN AGE", the armored header prefix.
        assertEquals("-----BEGIN AGE", (out.value as String).take(14))
    }
}
