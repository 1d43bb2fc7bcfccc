package com.xiaomi.music.testing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The remote server of the tests, on 127.0.0.1: serves fixed bodies by path, answers
 * "Range: bytes=a-b" and "bytes=a-" with 206, and counts the requests it serves. Header names are
 * sent as written, as a real server does.
 */
public final class LoopbackServer implements AutoCloseable {

    /**
     * Counts every request that sent a request line, including those answered 404.
     */
    public final AtomicInteger hits = new AtomicInteger();
    private final ServerSocket mServer;
    private final Map<String, byte[]> mBodies = new ConcurrentHashMap<>();
    private final Map<String, String> mHeaders = new ConcurrentHashMap<>();

    public LoopbackServer() throws IOException {
        // Port 0 picks a free port; the socket listens on the loopback address only.
        mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // When close() closes the socket, accept throws, the catch swallows it and this check
            // ends the thread.
            while (!mServer.isClosed()) {
                // The socket is closed after one reply, in step with the "Connection: close"
                // header sent.
                try (Socket s = mServer.accept()) {
                    handle(s);
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        }, "LoopbackServer");
        t.setDaemon(true);
        t.start();
    }

    /** Serves body at path, with extra header lines such as "Cache-Control: max-age=60". */
    public String serve(String path, byte[] body, String... headerLines) {
        mBodies.put(path, body);
        StringBuilder sb = new StringBuilder();
        for (String h : headerLines) {
            sb.append(h).append("\r\n");
        }
        mHeaders.put(path, sb.toString());
        return "http://127.0.0.1:" + mServer.getLocalPort() + path;
    }

    private void handle(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        String range = null;
        // Headers are read up to the blank line; a Range header matches in any letter case, and
        // the last one wins.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("range:")) {
                range = line.substring(6).trim();
            }
        }
        // A client that closed before sending anything gets no reply and is not counted.
        if (requestLine == null) {
            return;
        }
        hits.incrementAndGet();
        String path = requestLine.split(" ")[1];
        byte[] body = mBodies.get(path);
        OutputStream out = s.getOutputStream();
        if (body == null) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        int start = 0;
        int end = body.length - 1;
        StringBuilder head = new StringBuilder();
        if (range != null) {
            // Splitting with limit -1 keeps a trailing empty part, so "bytes=149990-" gives an
            // empty end and the range runs to the last byte.
            String[] se = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(se[0]);
            if (!se[1].isEmpty()) {
                end = Math.min(end, Integer.parseInt(se[1]));
            }
            head.append("HTTP/1.1 206 Partial Content\r\n");
            head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(body.length).append("\r\n");
        } else {
            head.append("HTTP/1.1 200 OK\r\n");
        }
        // Content-Length is the inclusive span, so 1000-1999 gives 1000.
        head.append("Accept-Ranges: bytes\r\nContent-Length: ").append(end - start + 1).append("\r\n");
        head.append(mHeaders.get(path)).append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body, start, end - start + 1);
        out.flush();
    }

    /** The status and body of a GET of url, with an optional Range header. */
    public static Reply get(String url, String range) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        Reply reply = new Reply();
        reply.code = conn.getResponseCode();
        reply.contentRange = conn.getHeaderField("Content-Range");
        // HttpURLConnection throws from getInputStream for error codes, so body stays null for 400
        // and up.
        if (reply.code < 400) {
            try (InputStream in = conn.getInputStream()) {
                reply.body = in.readAllBytes();
            }
        }
        conn.disconnect();
        return reply;
    }

    public static final class Reply {
        public int code;
        public String contentRange;
        public byte[] body;
    }

    /** Distinct bytes, so a slice from the wrong place shows. */
    public static byte[] pattern(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // i * 31 steps each byte by 31 mod 256, and i / 251 shifts the run every 251 bytes, so
            // offset 256 holds 1 where offset 0 holds 0 and a slice 256 bytes off shows.
            b[i] = (byte) (i * 31 + i / 251);
        }
        return b;
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
