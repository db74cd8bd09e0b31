package schedule.felizius.core.logic

/**
 * Генеральные (общеобразовательные) дисциплины.
 *
 * Значения списка уже нормализованы (верхний регистр, «Ё» приведена к «Е»).
 */
object GeneralEd {

    /**
     * Entries must already be normalized, because lookup compares normalized input.
     */
    val SUBJECTS: Set<String> = setOf(
        "ФИЗИКА",
        "ЛИТЕРАТУРА",
        "РУССКИЙ ЯЗЫК",
        "БИОЛОГИЯ",
        "ИСТОРИЯ",
        "ИСТОРИЯ РОССИИ",
        "ОБЩЕСТВОЗНАНИЕ",
        "ИНФОРМАТИКА",
        "ГЕОГРАФИЯ",
        "ФИЗИЧЕСКАЯ КУЛЬТУРА",
        "ФИЗКУЛЬТУРА",
        "ИНОСТРАННЫЙ ЯЗЫК",
    )

    private val SPACES = Regex("\\s+")
    /**
     * Runs after trim. Example: "Физика. " becomes "ФИЗИКА." and then "ФИЗИКА". Null becomes "",
     * which is never in SUBJECTS.
     */
    private val TRAILING = Regex("[.\\s]+$")

    /** Нормализация: верхний регистр, «Ё» → «Е», схлопывание пробелов, обрезка хвостовых точек/пробелов. */
    fun normalize(s: String?): String =
        (s ?: "")
            .uppercase()
            .replace('Ё', 'Е')
            .replace(SPACES, " ")
            .trim()
            .replace(TRAILING, "")

    /** Генеральная ли дисциплина по нормализованному названию. */
    fun isGeneral(subject: String?): Boolean = normalize(subject) in SUBJECTS
}
