// Starts the stand-ins for the app's outside servers (timetable server, weather services, font
// host) with a sample data folder and points this JVM's app settings at them.
package stubs

import java.io.File
import java.nio.file.Files

object Stubs {

    /** The running stand-ins; [stop] ends them all. */
    class Running(val timetable: TimetableServer, val weather: WeatherServer, val fonts: FontHost) {
        /** Points this JVM's timetable.baseUrl and weather.* at these stand-ins. */
        fun pointHere() {
            System.setProperty("timetable.baseUrl", timetable.url)
            System.setProperty("weather.openMeteoUrl", weather.openMeteoUrl)
            System.setProperty("weather.openMeteoMirrorUrl", weather.openMeteoMirrorUrl)
            System.setProperty("weather.metNoUrl", weather.metNoUrl)
        }

        fun stop() {
            timetable.stop()
            weather.stop()
            fonts.stop()
        }
    }

    /**
     * Serves a copy of [sampleDir] (group folders and weather.json) in which the font host's
     * placeholder address `https://fonts.example` is replaced by the running one; sets
     * timetable.baseUrl and weather.* and makes this JVM trust the font host.
     */
    fun startAll(
        sampleDir: File,
        ttf: File = File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"),
    ): Running {
        val fonts = FontHost(ttf).apply { start() }
        val dataDir = Files.createTempDirectory("stubs-data").toFile()
        sampleDir.copyRecursively(dataDir, overwrite = true)
        dataDir.walk().filter { it.isFile && it.name.endsWith(".json") }.forEach {
            it.writeText(it.readText().replace("https://fonts.example", fonts.url))
        }
        val timetable = TimetableServer(dataDir).apply { start() }
        val weather = WeatherServer(WeatherServer.Conditions.parse(File(dataDir, "weather.json").readText()))
            .apply { start() }
        fonts.trustInThisJvm()
        return Running(timetable, weather, fonts).apply { pointHere() }
    }
}
