/*
 * Stand-in for the desktop client's LAN stream (a device), for runs and tests on this machine.
 * GET /stream?window=&token= answers HTTP headers, then frames: a 4-byte big-endian length followed by
 * a JPEG made with the JDK's image classes, five a second, marking the last click. It reads
 * "CLICK x y" lines on the same socket and answers POST /click?window=&token=&x=&y=; it prints each
 * click it receives and keeps it in clicks. A wrong token is refused with 403.
 * AccountService.main starts it; the online devices' lanStream names its host, port and token.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LanStream {
    /** Each click received, as "x y" ratios of the frame, in the order they came. */
    public final List<String> clicks = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final String token;

    public LanStream(int port, String token) throws IOException {
        this.token = token;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException closed) {
                // The server socket is gone; nothing more to accept.
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] request = line(in).split(" ");
            while (!line(in).isEmpty()) {
                // The request's headers are not needed.
            }
            URI uri = URI.create(request[1]);
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            OutputStream out = socket.getOutputStream();
            if (!token.equals(query.get("token"))) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else if (request[0].equals("POST") && uri.getPath().equals("/click")) {
                click(query.get("x") + " " + query.get("y"));
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else if (request[0].equals("GET") && uri.getPath().equals("/stream")) {
                out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nCache-Control: no-cache\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                daemon(() -> {
                    try {
                        for (String line = line(in); line != null; line = line(in)) {
                            if (line.startsWith("CLICK ")) click(line.substring(6));
                        }
                    } catch (IOException closed) {
                        // The app went away.
                    }
                });
                DataOutputStream frames = new DataOutputStream(out);
                for (int frame = 0; ; frame++) {
                    String[] last = clicks.isEmpty() ? null : clicks.get(clicks.size() - 1).split(" ");
                    double[] mark = last == null ? null : new double[]{Double.parseDouble(last[0]), Double.parseDouble(last[1])};
                    byte[] jpeg = AccountService.picture(960, 540, 0x1E3A5F, frame, mark, "jpg");
                    frames.writeInt(jpeg.length);
                    frames.write(jpeg);
                    frames.flush();
                    Thread.sleep(200);
                }
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception gone) {
            // The app closed the connection or sent something that is not a request.
        }
    }

    private void click(String ratios) {
        System.out.println("LAN click at " + ratios);
        clicks.add(ratios);
    }

    /** One line without its line end, or null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) return bytes.size() == 0 ? null : bytes.toString(StandardCharsets.UTF_8);
            if (b != '\r') bytes.write(b);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "lan-stream");
        thread.setDaemon(true);
        thread.start();
    }
}
