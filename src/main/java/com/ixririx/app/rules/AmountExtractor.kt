/*
 * Pulls a trial price, a renewal price and a renewal period phrase out of page text, trying each
 * regex list in order; clean trims trailing decimal zeros from an extracted number.
 */
package com.ixririx.app.rules

/** 从页面文字里抠出价格：试用价、许诺续费价、续费周期。 */
object AmountExtractor {
    private const val NUM = """(\d{1,5}(?:\.\d{1,2})?)"""

    private val TRIAL = listOf(
        Regex("""(?:首月|首期|首周|首季|首年|首次|新人价?|新客价?|体验价|特惠价?|仅需|只要|低至)[^0-9¥￥]{0,6}[¥￥]?\s?$NUM\s?元?"""),
        Regex("""[¥￥]?\s?${NUM}\s?元\s?(?:开通|试用|体验|抢购|购买首月)""")
    )
    private val RENEW = listOf(
        Regex("""(?:次月|下月|下个月|第二个?月|之后每月|此后每月|之后|此后|到期后|续费|续订|自动续费|原价)[^0-9¥￥]{0,8}[¥￥]?\s?$NUM\s?元?"""),
        Regex("""[¥￥]\s?$NUM\s?/\s?(?:月|季|年)"""),
        Regex("""$NUM\s?元\s?/\s?(?:月|季|年)""")
    )

    data class Amounts(val trial: String?, val renew: String?, val period: String)

    fun extract(text: String): Amounts {
        val trial = TRIAL.firstNotNullOfOrNull { it.find(text)?.groupValues?.get(1) }
        val renew = RENEW.asSequence().flatMap { it.findAll(text) }
            .map { it.groupValues[1] }
            .firstOrNull { it != trial && (it.toDoubleOrNull() ?: 0.0) > 0 }
        val monthly = !Regex("""连续包年|包年|/\s?年|每年""").containsMatchIn(text) &&
                !Regex("""连续包季|包季|/\s?季""").containsMatchIn(text)
        val period = if (monthly) "下个月" else "到期后"
        return Amounts(trial, renew, period)
    }

    /**
     * The dot check keeps "100" intact, while "10.00" becomes "10" and "12.50" becomes "12.5".
     */
    fun clean(v: String) = if ('.' in v) v.trimEnd('0').trimEnd('.') else v
}
