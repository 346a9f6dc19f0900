/*
 * Saves the customer behind each purchase as a new phone contact under a chosen Google account,
 * when the feature is on. Settings live in a private SharedPreferences file, and save checks
 * permissions and the account before it stores an enabled configuration. onPurchase hands each
 * transaction to a single background thread. That thread reads the settings again, runs insert and
 * stores the resulting message as last_result, which lastResult returns. insert checks permissions
 * and the account, turns the number into +254 form and looks it up. It writes a three-operation
 * batch only when no contact already has that number.
 */
package co.belrovik.automation.engine.messages

import android.Manifest
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import co.belrovik.automation.engine.execution.Transaction
import java.util.concurrent.Executors

object AutoSaveCustomerContacts {
    data class Settings(
        val enabled: Boolean,
        val account: String,
        val prefix: String,
    )

    const val ACCOUNT_TYPE = "com.google"
    /**
     * Accepts a leading 0, 254 or +254 followed by nine digits that start with 1 or 7, and group 1
     * captures those nine digits; for example "+254712345678" yields "712345678".
     */
    private val kenyaPhone = Regex("""(?:0|\+?254)([17][0-9]{8})""")
    /**
     * A single worker runs queued purchases one at a time in submission order, so one lookup and
     * insert never overlaps another from this object.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("bingwa_auto_customer_contacts", Context.MODE_PRIVATE)
    }

    /**
     * When nothing has been stored, the feature is off, the account is empty and the prefix is
     * "Bingwa".
     */
    fun settings(context: Context): Settings {
        val preferences = prefs(context)
        return Settings(
            enabled = preferences.getBoolean("enabled", false),
            account = preferences.getString("account", "").orEmpty(),
            prefix = preferences.getString("prefix", "Bingwa").orEmpty(),
        )
    }

    fun hasPermissions(context: Context): Boolean {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
    }

    fun hasAccount(context: Context, name: String): Boolean {
        if (name.isBlank()) return false
        // Any exception thrown by AccountManager is treated as the account being absent.
        return runCatching {
            AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).any { it.name == name }
        }.getOrDefault(false)
    }

    fun save(context: Context, settings: Settings): Boolean {
        // Only an enabled configuration is validated, and a disabled one is always written; on a
        // failed check nothing is written and false is returned.
        if (settings.enabled && (!hasPermissions(context) || !hasAccount(context, settings.account))) {
            return false
        }
        // commit writes synchronously, and the caller gets its success flag.
        return prefs(context).edit()
            .putBoolean("enabled", settings.enabled)
            .putString("account", settings.account)
            .putString("prefix", settings.prefix.trim())
            .commit()
    }

    fun lastResult(context: Context): String? = prefs(context).getString("last_result", null)

    fun onPurchase(context: Context, transaction: Transaction) {
        // This quick check on the caller's thread avoids queuing work when the feature is off; the
        // worker reads the settings again because they may change before the task runs.
        if (!settings(context).enabled) return
        val app = context.applicationContext
        executor.execute {
            val config = settings(app)
            if (!config.enabled) return@execute
            // Any exception from insert, such as one thrown by applyBatch, is stored as a generic
            // message instead of escaping into the executor.
            val result = runCatching { insert(app, config, transaction) }
                .getOrElse { "Could not save contact" }
            prefs(app).edit().putString("last_result", result).apply()
        }
    }

    private fun insert(context: Context, config: Settings, transaction: Transaction): String {
        if (!hasPermissions(context)) return "Contacts permission is required"
        if (!hasAccount(context, config.account)) return "Choose your Google account again"
        // Only whitespace, hyphens and parentheses are removed, so any other character makes the
        // match fail.
        val digits = transaction.recipient.filterNot { it.isWhitespace() || it in "-()" }
        val recipient = kenyaPhone.matchEntire(digits)?.groupValues?.get(1)
            ?: return "Invalid customer number"
        // For example, "0712 345-678" becomes "0712345678", which matches as "712345678" and is
        // stored as "+254712345678".
        val normalized = "+254$recipient"
        val resolver = context.contentResolver
        val lookupUri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(normalized),
        )
        // A null cursor is reported as a failure, and any matching row means the number is already
        // saved, so nothing is inserted.
        resolver.query(lookupUri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null).use { cursor ->
            if (cursor == null) return "Could not check for an existing contact"
            if (cursor.moveToFirst()) return "Customer already in contacts"
        }
        // When the name is null or blank, the local form is used instead, for example
        // "0712345678".
        val customerName = transaction.customerName.orEmpty().trim().ifEmpty { "0$recipient" }
        // A blank prefix is dropped, which gives "Bingwa Jane" or just "Jane".
        val displayName = listOf(config.prefix, customerName)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // Both data rows back-reference the raw contact created by operation index 0, so all three
        // are applied as one batch and the name and phone attach to that new raw contact.
        val operations = arrayListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, config.account)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                )
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                .build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                )
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, normalized)
                .withValue(
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                )
                .build(),
        )
        resolver.applyBatch(ContactsContract.AUTHORITY, operations)
        return "Customer contact saved"
    }
}
