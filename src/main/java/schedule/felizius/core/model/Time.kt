/*
 * Fixes the college zone that TimeParse uses to convert offset timestamps.
 */
package schedule.felizius.core.model

import java.time.ZoneId

val COLLEGE_ZONE: ZoneId = ZoneId.of("Asia/Tomsk")
