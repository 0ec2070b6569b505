package cn.jalvirel.zjz.ui.stack.order

/**
 * The map that PayTask.payV2 answers: resultStatus "9000" means paid, result is the signed
 * answer to verify.
 */
class AlipayResult(rawResult: Map<String?, String?>) {
    val resultStatus: String? = rawResult["resultStatus"]
    val result: String? = rawResult["result"]
}
