package schedule.felizius.core.style

/** 그라데이션 색 정지점. */
data class ColorStop(val color: Int, val position: Float?)
