// Stand-in for the pattern database server (data-host.example), which can't be reached from here.
// The JVM reaches it as its HTTPS proxy (https.proxyHost, https.proxyPort): it answers CONNECT, then speaks
// TLS with the certificate for data-host.example in data-host.p12, which is also the JVM's trust store,
// and serves the given file at /patterns/db.json, 404 for other paths.
package stubs

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class PatternDbServer(private val body: File, port: Int) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val tls = SSLContext.getInstance("TLS").apply {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        init(keys.keyManagers, null, null)
    }.socketFactory

    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(socket) } }
            }
        }
    }

    private fun serve(socket: Socket) = socket.use {
        readHead(socket.getInputStream())
        // Unlike a real HTTPS proxy, which relays the tunnel to the host that CONNECT names, this
        // answers the CONNECT itself, ignores that host and speaks TLS on the same socket.
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        (tls.createSocket(socket, socket.inetAddress.hostAddress, socket.port, true) as SSLSocket).use { ssl ->
            ssl.useClientMode = false
            val path = readHead(ssl.inputStream).split(" ").getOrNull(1)
            val (status, bytes) =
                if (path == "/patterns/db.json") "200 OK" to body.readBytes() else "404 Not Found" to ByteArray(0)
            ssl.outputStream.write(
                ("HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\n" +
                    "Connection: close\r\n\r\n").toByteArray() + bytes
            )
            ssl.outputStream.flush()
        }
    }

    // Reads a request's head, byte by byte so that nothing after it is taken, and gives its first line
    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        return head.lineSequence().first()
    }

    override fun close() = server.close()
}
