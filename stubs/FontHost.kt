// Stands in for the web font host a style's `fonts.url` names: over TLS on 127.0.0.1 it serves a
// stylesheet whose `url(https://…)` points at a TTF, and that TTF (the file it is given).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class FontHost(val ttf: File) {

    private val password = "stubpass".toCharArray()

    /** A self-signed certificate for IP 127.0.0.1, made by the JDK's keytool into a temp keystore. */
    private val keyStore: KeyStore = run {
        val dir = Files.createTempDirectory("fonthost").toFile()
        val file = File(dir, "host.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val proc = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30",
            "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", String(password), "-keypass", String(password),
        ).redirectErrorStream(true).start()
        val out = proc.inputStream.readBytes().toString(Charsets.UTF_8)
        check(proc.waitFor() == 0) { "keytool failed: $out" }
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
            .also { dir.deleteRecursively() }
    }

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password)
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    val url: String get() = "https://127.0.0.1:${server.address.port}"

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** Makes this JVM's HttpsURLConnection trust this host's certificate (and only it). */
    fun trustInThisJvm() {
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("fonthost", keyStore.getCertificate("host"))
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(trust)
        val context = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    private fun handle(ex: HttpExchange) {
        when (ex.requestURI.path) {
            "/css" -> {
                val family = ex.requestURI.rawQuery.orEmpty().split('&')
                    .firstOrNull { it.startsWith("family=") }
                    ?.let { URLDecoder.decode(it.removePrefix("family="), "UTF-8").substringBefore(':') }
                if (family.isNullOrBlank()) return ex.reply(400, "text/plain", ByteArray(0))
                // Whatever family is asked for, this stylesheet names the one TTF at /font.ttf
                // with normal style and weight 400, whereas a real font host serves each family's
                // own files.
                val css = "@font-face {\n  font-family: '$family';\n  font-style: normal;\n  font-weight: 400;\n" +
                    "  src: url($url/font.ttf) format('truetype');\n}\n"
                ex.reply(200, "text/css; charset=utf-8", css.toByteArray())
            }
            "/font.ttf" -> ex.reply(200, "font/ttf", ttf.readBytes())
            else -> ex.reply(404, "text/plain", ByteArray(0))
        }
    }

    private fun HttpExchange.reply(status: Int, type: String, bytes: ByteArray) {
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }
}
