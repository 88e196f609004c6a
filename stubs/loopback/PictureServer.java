// Stand-in for the web servers that host a push message's pictures and icons (no run reaches
// outside this machine): on 127.0.0.1, GET /<width>x<height>.png answers a solid-colour PNG of that
// size, any other path 404. The type is application/octet-stream: for image/* the JVM's
// URL.getContent() (which the app reads pictures with) hands back an AWT image producer, where
// Android hands back the stream.
package loopback;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Binds a free loopback port and serves it from one daemon thread, one connection at a time: the
 * request line is matched, the headers are read and dropped, and a matching path gets a PNG built
 * in memory for that request, every 8-bit RGB pixel in one fixed colour.
 */
public class PictureServer {
    private static final Pattern PICTURE = Pattern.compile("GET /(\\d{1,4})x(\\d{1,4})\\.png[ ?].*");

    private final ServerSocket socket;

    private PictureServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "PictureServer");
        thread.setDaemon(true);
        thread.start();
    }

    public static PictureServer start() throws IOException {
        return new PictureServer();
    }

    /** The address of a path on this server, e.g. url("64x32.png"). */
    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/" + path;
    }

    private void serve() {
        while (true) {
            try (Socket client = socket.accept()) {
                String request = readLine(client.getInputStream());
                // Request headers are read only to reach the end of the request and are otherwise
                // ignored, so keep-alive or range requests get no different answer.
                while (!readLine(client.getInputStream()).isEmpty()) {
                    // headers
                }
                Matcher matcher = PICTURE.matcher(request);
                byte[] body = matcher.matches()
                        ? png(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)))
                        : new byte[0];
                OutputStream out = client.getOutputStream();
                out.write(((matcher.matches() ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                        + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream rows = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                rows.write(0);
                for (int x = 0; x < width; x++) {
                    rows.write(new byte[] {(byte) 0xd3, 0x25, 0x18});
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
