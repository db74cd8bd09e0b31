/*
 * Repository is a process-wide singleton that holds the user settings, the current schedule
 * snapshot, and the lazily loaded teacher and group indexes and monthly history. Each of these is
 * exposed as a read-only StateFlow backed by a private MutableStateFlow. Network reads go through
 * Api.getText, and successful responses are decoded by Decoders and written to a per-group cache
 * folder under filesDir. readCache and loadCache read that folder back as the offline fallback.
 * refresh is serialized by a mutex, replaces the snapshot and turns unseen schedule changes into
 * notifications; on OK it reschedules alarms and updates widgets and the launcher icon. Settings
 * are only ever written through updateSettings.
 */
package schedule.felizius.data

import android.content.Context
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import schedule.felizius.alarm.AlarmScheduler
import schedule.felizius.core.json.Decoders
import schedule.felizius.core.model.AppInfo
import schedule.felizius.core.model.COLLEGE_ZONE
import schedule.felizius.core.model.GroupIndexItem
import schedule.felizius.core.model.HistoryMonth
import schedule.felizius.core.model.IndexEntry
import schedule.felizius.core.model.ScheduleChange
import schedule.felizius.core.model.ScheduleData
import schedule.felizius.core.style.AppStyle
import schedule.felizius.core.style.Labels
import schedule.felizius.core.text.Texts
import schedule.felizius.push.PushRegistrar
import schedule.felizius.ui.icon.AppIcons
import schedule.felizius.widget.WidgetUpdater

/**
 * Репозиторий данных: настройки, индексы и история. Хранит настройки, кеширует
 * ответы сервера на диск и обновляет снимок.
 */
class Repository private constructor(context: Context) {

    /**
     * The application context is kept so the singleton does not hold on to an Activity or Service
     * context.
     */
    private val ctx = context.applicationContext
    val prefs = Prefs(ctx)
    /**
     * SupervisorJob keeps one failed launched job, such as a push sync, from cancelling the
     * others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Settings are read synchronously from Prefs when the singleton is built.
     */
    private val _settings = MutableStateFlow(prefs.loadSettings())
    val settings: StateFlow<UserSettings> = _settings.asStateFlow()

    /**
     * This needs _settings to be initialised above it, so the declaration order matters. It starts
     * from the disk cache of the stored group with status LOADING, or an empty Snapshot if no
     * group is stored.
     */
    private val _snapshot = MutableStateFlow(loadCache(_settings.value.group))
    val snapshot: StateFlow<Snapshot> = _snapshot.asStateFlow()

    /**
     * null means not loaded yet. loadIndexes only fetches while this is null, and selectGroup
     * resets it to null.
     */
    private val _teachers = MutableStateFlow<Map<String, List<IndexEntry>>?>(null)
    val teachers: StateFlow<Map<String, List<IndexEntry>>?> = _teachers.asStateFlow()

    private val _groups = MutableStateFlow<List<GroupIndexItem>?>(null)
    val groups: StateFlow<List<GroupIndexItem>?> = _groups.asStateFlow()

    /**
     * Holds one month at a time; each loadHistory call replaces it.
     */
    private val _history = MutableStateFlow<HistoryMonth?>(null)
    val history: StateFlow<HistoryMonth?> = _history.asStateFlow()

    /**
     * Serializes refresh calls so two fetches cannot interleave their snapshot writes or change
     * handling.
     */
    private val refreshLock = Mutex()

    /** Стиль оформления, действующий на дату [date]. */
    fun styleFor(date: LocalDate = LocalDate.now(COLLEGE_ZONE)): AppStyle? =
        _snapshot.value.app?.styles?.resolve(date, _settings.value.plainStyle)

    /**
     * Uses an empty label map until app info has been loaded from cache or server.
     */
    fun labelsFor(date: LocalDate = LocalDate.now(COLLEGE_ZONE)): Labels =
        Labels.build(_snapshot.value.app?.plainLabels ?: emptyMap(), styleFor(date))

    /**
     * Обновить расписание и настройки с сервера для текущей группы пользователя.
     * @return итоговый статус загрузки.
     */
    suspend fun refresh(source: RefreshSource): LoadStatus = withContext(Dispatchers.IO) {
        // With no group chosen, nothing is fetched.
        val group = _settings.value.group ?: return@withContext LoadStatus.NOT_FOUND
        refreshLock.withLock {
            // Both requests finish before any state is touched, all while holding the lock.
            val dataRes = Api.getText(Api.groupPath(group, DATA_FILE))
            val appRes = Api.getText(Api.groupPath(group, APP_FILE))

            // Starts from the current snapshot, so a failed or undecodable fetch keeps the last
            // known data on screen.
            var schedule: ScheduleData? = _snapshot.value.schedule
            var app: AppInfo? = _snapshot.value.app
            var status: LoadStatus
            var error: String? = null

            // If the group was changed or forgotten while the requests ran, the results are thrown
            // away and the current status is returned unchanged.
            if (_settings.value.group != group) return@withLock _snapshot.value.status
            when (dataRes) {
                is ApiResult.Ok -> {
                    // A decode failure counts as OFFLINE with the exception message, and the
                    // cached file is not overwritten.
                    val parsed = runCatching { Decoders.schedule(dataRes.value) }
                    val failure = parsed.exceptionOrNull()
                    if (failure == null) {
                        schedule = parsed.getOrNull()
                        writeCache(group, DATA_FILE, dataRes.value)
                        status = LoadStatus.OK
                    } else {
                        error = failure.message
                        status = LoadStatus.OFFLINE
                    }
                }
                // NotPaid and NotFound keep the old schedule and leave error null; only the status
                // reflects the server answer.
                ApiResult.NotPaid -> status = LoadStatus.NOT_PAID
                ApiResult.NotFound -> status = LoadStatus.NOT_FOUND
                is ApiResult.Failed -> {
                    error = dataRes.message
                    status = LoadStatus.OFFLINE
                }
            }
            // Failures on app.json are ignored: the status comes only from data.json, and the old
            // app info stays.
            if (appRes is ApiResult.Ok) {
                val parsed = runCatching { Decoders.app(appRes.value) }
                if (parsed.isSuccess) {
                    app = parsed.getOrNull()
                    writeCache(group, APP_FILE, appRes.value)
                }
            }

            _snapshot.value = Snapshot(schedule, app, status, error)
            // Change handling runs only after a fresh, successfully decoded schedule.
            if (status == LoadStatus.OK) {
                schedule?.let { handleNewChanges(group, it, source) }
            }
            // The early return at the group check also passes through the also block below, so an
            // OK status carried over from the snapshot also triggers afterDataChanged. That call
            // runs after the lock is released.
            status
        }.also { if (it == LoadStatus.OK) afterDataChanged() }
    }

    /**
     * Сменить группу: пробуем загрузить её расписание. При успехе сохраняем номер и кеш.
     * @return статус проверки.
     */
    suspend fun selectGroup(number: String): LoadStatus = withContext(Dispatchers.IO) {
        // A blank or whitespace-only number is rejected as NOT_FOUND without a request.
        val group = number.trim()
        if (group.isEmpty()) return@withContext LoadStatus.NOT_FOUND
        // Only data.json is checked, and outside refreshLock. Nothing is saved unless it downloads
        // and decodes.
        val dataRes = Api.getText(Api.groupPath(group, DATA_FILE))
        when (dataRes) {
            is ApiResult.Ok -> {
                if (runCatching { Decoders.schedule(dataRes.value) }.isFailure) {
                    return@withContext LoadStatus.OFFLINE
                }
                writeCache(group, DATA_FILE, dataRes.value)
                // With the baseline cleared, the first refresh on the new group marks all current
                // changes as seen instead of notifying about them.
                prefs.changesBaselineGroup = null   // новая группа => новая "первая точка"
                // Indexes and history belong to the previous group and are reloaded on demand.
                _teachers.value = null; _groups.value = null; _history.value = null
                _snapshot.value = loadCache(group)
                // updateSettings persists the group and starts a push resync. refresh then fetches
                // app.json and sets the real status, but its result is ignored, so OK is returned
                // even if refresh ends OFFLINE.
                updateSettings { it.copy(group = group) }
                refresh(RefreshSource.UI)
                return@withContext LoadStatus.OK
            }
            ApiResult.NotPaid -> return@withContext LoadStatus.NOT_PAID
            ApiResult.NotFound -> return@withContext LoadStatus.NOT_FOUND
            else -> return@withContext LoadStatus.OFFLINE
        }
    }

    /** Ленивые индексы преподавателей/групп. */
    suspend fun loadIndexes() = withContext(Dispatchers.IO) {
        // Each index is fetched at most once until reset, and per the current group.
        val group = _settings.value.group ?: return@withContext
        if (_teachers.value == null) {
            val res = Api.getText(Api.groupPath(group, TEACHERS_FILE))
            // Network text wins, then the cached copy. If both are missing or fail to decode, an
            // empty map is stored, which counts as loaded and is not retried.
            val text = (res as? ApiResult.Ok)?.value ?: readCache(group, TEACHERS_FILE)
            if (res is ApiResult.Ok) writeCache(group, TEACHERS_FILE, res.value)
            _teachers.value = text?.let { runCatching { Decoders.teachers(it) }.getOrNull() } ?: emptyMap()
        }
        if (_groups.value == null) {
            val res = Api.getText(Api.groupPath(group, GROUPS_FILE))
            val text = (res as? ApiResult.Ok)?.value ?: readCache(group, GROUPS_FILE)
            if (res is ApiResult.Ok) writeCache(group, GROUPS_FILE, res.value)
            _groups.value = text?.let { runCatching { Decoders.groups(it) }.getOrNull() } ?: emptyList()
        }
    }

    /** История замен за месяц. */
    suspend fun loadHistory(year: Int, month: Int): LoadStatus = withContext(Dispatchers.IO) {
        val group = _settings.value.group ?: return@withContext LoadStatus.NOT_FOUND
        // One cache file per month, with a zero-padded four-digit year and two-digit month.
        val cacheName = "history-%04d-%02d.json".format(year, month)
        val cached = readCache(group, cacheName)
        val cachedMonth = cached?.let { runCatching { Decoders.history(it) }.getOrNull() }
        // The cached month, or an empty month, is shown at once before the network answer arrives.
        _history.value = cachedMonth ?: HistoryMonth.empty(year, month)   // сразу кеш
        val res = Api.getText("${Api.groupPath(group, "history.json")}?year=$year&month=$month")
        // A network failure still counts as OK when a decodable cached month was found.
        when (res) {
            is ApiResult.Ok -> {
                // A bad response leaves the cached month displayed.
                val parsed = runCatching { Decoders.history(res.value) }.getOrNull()
                    ?: return@withContext LoadStatus.OFFLINE
                writeCache(group, cacheName, res.value)
                // The cache is written regardless, but the flow is only updated if the group did
                // not change during the request.
                if (_settings.value.group == group) _history.value = parsed
                LoadStatus.OK
            }
            ApiResult.NotPaid -> LoadStatus.NOT_PAID
            ApiResult.NotFound -> LoadStatus.NOT_FOUND
            is ApiResult.Failed -> if (cachedMonth != null) LoadStatus.OK else LoadStatus.OFFLINE
        }
    }

    /** Изменить настройки атомарно (подгруппа будильника держится в синхроне с subgroup). */
    @Synchronized
    fun updateSettings(transform: (UserSettings) -> UserSettings) {
        // @Synchronized on the instance makes read, transform and write atomic against other
        // updateSettings calls.
        val old = _settings.value
        val changed = transform(old)
        // Whatever the transform set, alarm.subgroup is overwritten with subgroup.
        val newAlarm = changed.alarm.copy(subgroup = changed.subgroup)
        val fixed = changed.copy(alarm = newAlarm)
        // An unchanged result saves nothing and triggers no rescheduling, push sync, widget or
        // icon update.
        if (fixed == old) return
        // Persisted before publishing, so collectors never see settings that are not on disk.
        prefs.saveSettings(fixed)
        _settings.value = fixed
        // Перепланируем только если реально влияют на ближайший будильник.
        if (fixed.alarm != old.alarm || fixed.alarmAutoShift != old.alarmAutoShift) {
            AlarmScheduler.reschedule(ctx, AlarmScheduler.Reason.SETTINGS_CHANGED)
        }
        // Пересчитать регистрацию push только при изменении группы, стиля,
        // подгруппы или тумблера уведомлений.
        if (fixed.group != old.group || fixed.plainStyle != old.plainStyle ||
            fixed.subgroup != old.subgroup || fixed.notifications != old.notifications) {
            // Runs asynchronously on the repository scope; updateSettings does not wait for it.
            scope.launch { PushRegistrar.sync(ctx, force = true) }
        }
        WidgetUpdater.updateAll(ctx)
        AppIcons.apply(ctx, this)       // иконка лаунчера
    }

    /**
     * The snapshot is emptied right after the group is cleared. Alarms are rescheduled explicitly,
     * because clearing the group does not touch the alarm fields checked in updateSettings. Cached
     * files stay on disk.
     */
    fun forgetGroup() {
        updateSettings { it.copy(group = null) }
        _snapshot.value = Snapshot()
        AlarmScheduler.reschedule(ctx, AlarmScheduler.Reason.SETTINGS_CHANGED)
    }

    /**
     * Called after a refresh that returned OK, so alarms, widgets and icon see the new snapshot.
     */
    private fun afterDataChanged() {
        AlarmScheduler.reschedule(ctx, AlarmScheduler.Reason.DATA_CHANGED)
        WidgetUpdater.updateAll(ctx)
        AppIcons.apply(ctx, this)
    }

    // --- Новые замены => уведомление ---
    private fun handleNewChanges(group: String, data: ScheduleData, source: RefreshSource) {
        // Unknown changes are neither notified nor marked as seen.
        val changes = data.recentChanges.filter { it !is ScheduleChange.Unknown }
        // Первый запуск на группе — берём текущие за «просмотренные», без уведомлений.
        if (prefs.changesBaselineGroup != group) {
            // First OK refresh for this group: everything current becomes the baseline and nothing
            // is notified.
            prefs.markSeen(changes.map { it.meta.id })
            prefs.changesBaselineGroup = group
            return
        }
        val unseen = changes.filter { !prefs.isSeen(it.meta.id) }
        if (unseen.isEmpty()) return
        // Refreshes started from the UI mark changes as seen silently; only worker refreshes with
        // notifications on show them.
        val doNotify = source == RefreshSource.WORKER && _settings.value.notifications
        if (doNotify) {
            val labels = labelsFor()
            // With MANY_CHANGES = 3, three unseen changes give one summary with count 3 that opens
            // the first change's day. Two give two separate notifications, each carrying its
            // change id.
            if (unseen.size >= MANY_CHANGES) {
                Notifications.showChange(
                    ctx,
                    labels.get("changes_many_title"),
                    labels.get("changes_many_body").replace("{count}", unseen.size.toString()),
                    unseen.first().meta.dayCode,
                )
            } else {
                // Notifications are posted in order of meta.detectedAtRaw.
                unseen.sortedBy { it.meta.detectedAtRaw }.forEach { ch ->
                    Notifications.showChange(
                        ctx, labels.changes, Texts.change(ch), ch.meta.dayCode, ch.meta.id,
                    )
                }
            }
        }
        // Marking even unnotified changes keeps a later worker run from reporting them again.
        prefs.markSeen(unseen.map { it.meta.id })   // даже без уведомлений помечаем просмотренными
    }

    // --- Кеш на диске: папка на группу и имя файла данных ---
    private fun cacheDir(group: String) = File(ctx.filesDir, "cache/" + group.replace(Regex("[^0-9A-Za-zА-Яа-я()_-]"), "_"))

    /**
     * cacheDir replaces every character except digits, Latin and Cyrillic letters, parentheses,
     * underscore and hyphen with an underscore, so "A/B 1" becomes the folder "A_B_1". The text
     * goes to a .tmp file and is then renamed over the target, so readers do not see a
     * half-written file. I/O errors are swallowed and leave the previous cache in place.
     */
    private fun writeCache(group: String, name: String, text: String) {
        runCatching {
            val dir = cacheDir(group).apply { mkdirs() }
            val tmp = File(dir, "$name.tmp"); tmp.writeText(text, Charsets.UTF_8)
            tmp.renameTo(File(dir, name))
        }
    }

    /**
     * A missing file or a read error yields null.
     */
    private fun readCache(group: String, name: String): String? =
        runCatching { File(cacheDir(group), name).takeIf { it.exists() }?.readText(Charsets.UTF_8) }.getOrNull()

    /**
     * A file that cannot be decoded becomes a null field. LOADING marks data that has not yet been
     * confirmed by a refresh.
     */
    private fun loadCache(group: String?): Snapshot {
        if (group == null) return Snapshot()
        val data = readCache(group, DATA_FILE)?.let { runCatching { Decoders.schedule(it) }.getOrNull() }
        val app = readCache(group, APP_FILE)?.let { runCatching { Decoders.app(it) }.getOrNull() }
        return Snapshot(data, app, LoadStatus.LOADING)
    }

    companion object {
        private const val DATA_FILE = "data.json"
        private const val APP_FILE = "app.json"
        private const val TEACHERS_FILE = "teachers.json"
        private const val GROUPS_FILE = "groups.json"

        /**
         * Threshold at which unseen changes collapse into one summary notification.
         */
        private const val MANY_CHANGES = 3

        @Volatile private var INSTANCE: Repository? = null
        fun get(context: Context): Repository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Repository(context).also { INSTANCE = it }
            }
    }
}
