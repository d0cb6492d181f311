/*
 * Validates history pages, and merges, links and looks up their points.
 */
package ro.zenleza.bms

import kotlin.math.abs

object SocHistoryPolicy {
    /**
     * These are the allowed window lengths; validPage rejects any others when minutes is given.
     */
    val minutes = listOf(30, 60, 180, 360, 720, 1440)

    fun validPage(page: SocHistoryPage, expectedEnd: Long?, cursor: Long?, minutes: Int? = null): Boolean {
        if (page.endTs <= page.startTs || page.bucketMs <= 0 || expectedEnd != null && expectedEnd != page.endTs) return false
        if (minutes != null && (minutes !in SocHistoryPolicy.minutes || page.endTs - page.startTs != minutes * 60_000L)) return false
        if (page.points.any { it.ts !in page.startTs..page.endTs || !it.soc.isFinite() || it.soc !in 0.0..100.0 }) return false
        // An incomplete page needs a cursor past the request cursor, or startTs when that is null,
        // and not past endTs: with start 0, end 1000 and a null cursor, 500 passes and 0 fails.
        return if (page.complete) page.nextCursor == null else page.nextCursor != null && page.nextCursor > (cursor ?: page.startTs) && page.nextCursor <= page.endTs
    }

    /**
     * associateBy keeps the last point per ts, so incoming wins on duplicates.
     */
    fun merge(previous: List<SocPoint>, incoming: List<SocPoint>): List<SocPoint> =
        (previous + incoming).associateBy { it.ts }.values.sortedBy { it.ts }

    // A gap of more than two minutes between points breaks continuity.
    fun continuous(previous: SocPoint, point: SocPoint, bucketMs: Long): Boolean =
        bucketMs > 0 && !point.breakBefore && point.ts > previous.ts && point.ts - previous.ts <= 120_000L

    /**
     * Returns null for an empty list; on a tie, the first point is kept.
     */
    fun nearest(points: List<SocPoint>, timestamp: Long): SocPoint? = points.minByOrNull { abs(it.ts - timestamp) }
}
