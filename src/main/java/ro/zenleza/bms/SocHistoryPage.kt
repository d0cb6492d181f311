/*
 * One page of bucketed soc history with its paging cursor.
 */
package ro.zenleza.bms

data class SocHistoryPage(
    val startTs: Long,
    val endTs: Long,
    val bucketMs: Long,
    val points: List<SocPoint>,
    val complete: Boolean,
    val nextCursor: Long?,
)
