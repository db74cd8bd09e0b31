package schedule.felizius.core.style

/**
 * 도메인 레이어의 "스타일" 단위.
 *
 * @param cssColors CSS 변수 key→색 문자열 — 배경/글자/강조색(`--c-*`)
 * @param background CSS linear-gradient 로 해석한 배경. null 이면 [cssColors]의 단색 배경을 쓴다
 * @param fontUrl Google Fonts CSS2 URL
 * @param headingCss 제목(h1/h2)에 적용할 font-family CSS 문자열
 * @param labels 템플릿 라벨 오버라이드
 * @param iconSlot 아이콘 슬롯 id. 없으면 null
 */
data class AppStyle(
    val code: String,
    val name: String,
    val emoji: String,
    val cssColors: Map<String, String>,
    val background: StyleBackground?,
    val fontUrl: String?,
    val headingCss: String?,
    val labels: Map<String, String>,
    val iconSlot: Int? = null,
) {
    /** [cssColors] 에서 도출한 배경·글자·강조색 의미 슬롯. */
    val colors: ThemeColors get() = ThemeColors.from(cssColors)

    /** 제목 폰트 이름 — heading_css 우선, 없으면 fontUrl 의 family */
    val headingFamily: String?
        get() = FontSpec.firstFamily(headingCss) ?: FontSpec.googleFamily(fontUrl)
}
