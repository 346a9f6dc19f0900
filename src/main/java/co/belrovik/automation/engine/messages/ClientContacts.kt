/*
 * remember records each payment's phone number under a normalized form of the customer's name.
 * resolvePayment gives MpesaInbox.incoming a resolver that runs only when unmasking is enabled.
 * The resolver gathers the remembered numbers for that name and, if permitted, device contacts
 * whose normalized name matches. uniqueMatch then accepts a number only when exactly one candidate
 * fits the mask.
 */
package co.belrovik.automation.engine.messages

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.ContactsContract

/**
 * Resolves masked M-PESA sender numbers from remembered payments and
 * from contacts with the same normalized name.
 */
object ClientContacts {
    /**
     * Synchronized so that two concurrent calls cannot read the same set and overwrite each
     * other's additions.
     */
    @Synchronized
    fun remember(context: Context, payment: IncomingPayment) {
        val name = payment.customerName ?: return
        // A name with no letters or digits normalizes to an empty key and is not stored.
        val key = normalizeName(name).ifEmpty { return }
        val prefs = preferences(context)
        val phones = prefs.getStringSet(key, emptySet()).orEmpty()
        if (payment.phone !in phones) {
            // A new set is written rather than mutating the one returned by getStringSet.
            prefs.edit().putStringSet(key, phones + payment.phone).apply()
        }
    }

    fun resolvePayment(context: Context, body: String): IncomingPayment? =
        MpesaInbox.incoming(body) { name, mask ->
            // Masked numbers are only resolved when unmasking is enabled.
            if (PaymentProcessingSettings(context).unmask) resolve(context, name, mask) else null
        }

    /**
     * The result is non-null only when exactly one distinct phone has the mask's length and equals
     * it at every position that is not '*'. For example, the mask "07******78" with "0712345678"
     * and "0799999978" gives null because both fit.
     */
    internal fun uniqueMatch(mask: String, phones: Collection<String>): String? =
        phones.distinct().singleOrNull { phone ->
            phone.length == mask.length &&
                mask.indices.all { index -> mask[index] == '*' || mask[index] == phone[index] }
        }

    private fun resolve(context: Context, name: String, mask: String): String? {
        val key = normalizeName(name).ifEmpty { return null }
        val remembered = preferences(context).getStringSet(key, emptySet()).orEmpty()
        // This copy lets contact numbers be added without altering the set read from preferences.
        val phones = remembered.toMutableSet()
        // Without contacts permission, only remembered numbers are candidates.
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return uniqueMatch(mask, phones)
        }
        try {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Contact names go through the same normalization as the key, so differences
                    // in case and punctuation still match.
                    if (cursor.getString(0)?.let(::normalizeName) != key) continue
                    val phone = cursor.getString(1)
                        ?.replace(Regex("[\\s()-]"), "")
                        .orEmpty()
                    if (phone.matches(Regex("(?:\\+?254|0)[17][0-9]{8}"))) {
                        // Every accepted form is turned into the 0-prefixed local form, for
                        // example "+254712345678" becomes "0712345678".
                        phones.add("0" + phone.takeLast(9))
                    }
                }
            }
        } catch (_: RuntimeException) {
            // If the query throws, only the remembered numbers are used and any contact numbers
            // already collected are dropped.
            return uniqueMatch(mask, remembered)
        }
        return uniqueMatch(mask, phones)
    }

    /**
     * For example, "  Jane O'Neil " becomes "jane o neil", because runs of characters that are not
     * letters or digits turn into single spaces.
     */
    private fun normalizeName(name: String): String =
        name.trim()
            .lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("bingwa_client_contacts", Context.MODE_PRIVATE)
}
