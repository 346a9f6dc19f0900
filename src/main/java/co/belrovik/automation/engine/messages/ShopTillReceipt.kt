package co.belrovik.automation.engine.messages

import java.math.BigDecimal
import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * ShopTillReceipt — parsed customer receipt for an incoming Buy Goods payment.
 *
 * The parser requires the literal "Confirmed" word plus the
 * "KSH N.N received from" payer clause, then anchors the body to a full
 * sentence shape running through "New [Merchant] Account balance is KSH ..."
 * and "Transaction cost, KSH ...". A reversal is rejected by a body guard
 * rather than a weakened field shape.
 *
 * The optional leading (?:\+?254|0) on the payer number is only number
 * normalisation.
 */
data class ShopTillReceipt(
    /** Transaction code, upper-cased. */
    val code: String,
    val amountMinor: Long,
    /** Payer, normalised to a leading 0 followed by nine digits. */
    val payerPhone: String,
    /** Payment minute [start, endExclusive) in epoch millis, from Nairobi local time. */
    val paidMinuteStart: Long,
    val paidMinuteEndExclusive: Long,
) {
    companion object {
        private val nairobi: ZoneId = ZoneId.of("Africa/Nairobi")

        // Amount with optional thousands separators and up to two decimals.
        internal const val money = "(?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)(?:\\.[0-9]{1,2})?"

        /**
         * Matching ignores case, and without MULTILINE the code must open the body. The money
         * pattern has only non-capturing groups, so there are always nine captures.
         */
        private val header = Regex(
            "^\\s*([A-Z0-9]{8,16})\\s+Confirmed\\s*\\.?\\s*" +
                "on\\s+([0-9]{1,2})/([0-9]{1,2})/([0-9]{4}|[0-9]{2})\\s+at\\s+" +
                "([0-9]{1,2}):([0-9]{2})\\s*(AM|PM)?\\s*" +
                "KSH\\.?\\s*($money)\\s+received\\s+from\\s+" +
                "(?:\\+?254|0)([17][0-9]{8})\\s+" +
                // Payer name: non-empty, up to 120 characters, then a period.
                "\\p{L}[\\p{L}\\p{M} \\t\\r\\n.'’\\-]{0,119}\\.\\s+" +
                "New\\s+(?:Merchant\\s+)?Account\\s+balance\\s+is\\s+KSH\\.?\\s*$money\\.\\s+" +
                "Transaction\\s+cost,\\s*KSH\\.?\\s*$money" +
                "(?:[.\\s]|$)",
            RegexOption.IGNORE_CASE,
        )
        private val reversal = Regex(
            "\\breversal (?:transaction|request|of|confirmed)\\b|\\b(?:has been|was|successfully) reversed\\b",
            RegexOption.IGNORE_CASE,
        )

        fun parse(body: String): ShopTillReceipt? {
            // Any reversal wording in the body rejects it, even when the payment sentence itself
            // matches.
            if (reversal.containsMatchIn(body)) return null
            val match = header.find(body) ?: return null
            val (codeText, dayText, monthText, yearText, hourText, minuteText, marker, amountText, phoneBody) =
                match.destructured
            val clockHour = hourText.toInt()
            val hour24 = when {
                // Without a marker the hour is read as 24-hour, and 24 or more fails in
                // LocalTime.of.
                marker.isEmpty() -> clockHour
                // With a marker the hour must be 1 to 12. Then 12 AM maps to 0, 12 PM to 12 and 1
                // PM to 13.
                clockHour !in 1..12 -> return null
                else -> clockHour % 12 + if (marker.equals("PM", ignoreCase = true)) 12 else 0
            }
            // A two-digit year is read as 20xx, so "24" gives 2024.
            val year = yearText.toInt() + if (yearText.length == 2) 2000 else 0
            // Dates are day/month/year in Nairobi time. An impossible date such as 31/2 throws,
            // and the receipt is rejected.
            val paidStart = try {
                LocalDate.of(year, monthText.toInt(), dayText.toInt())
                    .atTime(LocalTime.of(hour24, minuteText.toInt()))
                    .atZone(nairobi)
                    .toInstant()
                    .toEpochMilli()
            } catch (ignored: DateTimeException) {
                return null
            }
            val amountMinor = try {
                // "1,234.5" becomes 123450. The pattern allows at most two decimals, so this
                // throws only past the Long range.
                BigDecimal(amountText.replace(",", ""))
                    .movePointRight(2)
                    .longValueExact()
            } catch (ignored: ArithmeticException) {
                return null
            }
            // "0.00" passes the pattern and is rejected here.
            if (amountMinor <= 0) return null
            // The body gives only the minute, so the window covers all 60,000 ms of it.
            return ShopTillReceipt(
                code = codeText.uppercase(),
                amountMinor = amountMinor,
                payerPhone = "0$phoneBody",
                paidMinuteStart = paidStart,
                paidMinuteEndExclusive = paidStart + 60_000L,
            )
        }
    }
}
