// A plain stand-in for the embroidery machine (a device) that the app finds and drives on the local
// network. It answers the scan on UDP 34063 ("HelloPowermax" -> "iamhere" ...) and speaks the binary
// protocol on TCP 34163 as UdpScanner and EmTcpHelper read and write it, on 127.0.0.1 only.
// Tests call start(name) and stop(); main() runs it alone.
package machine;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EmbroideryMachine {

    public static final int UDP_PORT = 34063;
    public static final int TCP_PORT = 34163;
    private static final InetAddress HOST = InetAddress.getLoopbackAddress();

    /** Longest DST file it takes; a longer upload is refused with 01 01 (size beyond what it takes). */
    public volatile int maxFileLength = 64 * 1024;
    /** Time between two stitches. */
    public volatile int stitchMillis = 10;
    /** Scan probes answered. */
    public final AtomicInteger probes = new AtomicInteger();
    /** Every command byte received over TCP, in order. */
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());

    private String name;
    private volatile boolean running;
    private DatagramSocket udp;
    private ServerSocket server;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

    // The job: its DST, the index of the last stitch of each colour, stitches in all and done.
    private byte[] dst;
    private List<Integer> colourEnds;
    private int total;
    private int current;
    private volatile boolean sewing;
    private int runs; // each start sews in a thread of its own
    private volatile OutputStream reportTo;

    public static void main(String[] args) throws Exception {
        EmbroideryMachine machine = new EmbroideryMachine();
        machine.start(args.length > 0 ? args[0] : "EM-Machine");
        System.out.println("Embroidery machine stand-in on " + HOST.getHostAddress() + ", UDP " + UDP_PORT + ", TCP " + TCP_PORT);
        Thread.sleep(Long.MAX_VALUE);
    }

    public void start(String name) throws IOException {
        this.name = name;
        running = true;
        udp = new DatagramSocket(new InetSocketAddress(HOST, UDP_PORT));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(HOST, TCP_PORT));
        daemon(this::answerProbes);
        daemon(this::acceptControllers);
    }

    public void stop() {
        running = false;
        sewing = false;
        udp.close();
        close(server);
        synchronized (clients) {
            for (Socket s : clients) {
                close(s);
            }
        }
    }

    /** The DST of the job it holds, or null when it holds none. */
    public synchronized byte[] job() {
        return dst;
    }

    public synchronized int stitchesDone() {
        return current;
    }

    public boolean isSewing() {
        return sewing;
    }

    private void answerProbes() {
        byte[] buf = new byte[64];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (!"HelloPowermax".equals(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8))) {
                    continue;
                }
                // "iamhere", 0, version, 0, machine id, status (0x00 idle, 0x01 busy), name
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write("iamhere".getBytes(StandardCharsets.UTF_8));
                reply.write(new byte[]{0, 0x01, 0, 0x07, (byte) (sewing ? 0x01 : 0x00)});
                reply.write(name.getBytes(StandardCharsets.UTF_8));
                udp.send(new DatagramPacket(reply.toByteArray(), reply.size(), p.getSocketAddress()));
                probes.incrementAndGet();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void acceptControllers() {
        while (running) {
            try {
                final Socket s = server.accept();
                s.setTcpNoDelay(true);
                clients.add(s);
                daemon(() -> {
                    try {
                        serve(s);
                    } catch (IOException ignored) {
                        // the controller left; the job stays
                    } finally {
                        clients.remove(s);
                        close(s);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        ByteArrayOutputStream upload = null;
        int uploadLength = 0;
        byte[] resume = null; // DST being sent back for a resume
        int resumeStep = 0;   // 1: length next, 2: data next, 3: end next, 4: last ACK
        int resumeOffset = 0;
        int cmd;
        while ((cmd = in.read()) != -1) {
            commands.add(cmd);
            switch (cmd) {
                case 0x08: // resume
                    synchronized (this) {
                        if (dst == null) {
                            write(out, 0x01, 0x03);
                            break;
                        }
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        b.write(new byte[]{0x01, 0x00, (byte) (sewing ? 0x01 : 0x00), (byte) colourEnds.size()});
                        b.write(le(total));
                        b.write(le(current));
                        for (int end : colourEnds) {
                            b.write(le(end));
                        }
                        resume = dst;
                        resumeStep = 1;
                        resumeOffset = 0;
                        write(out, b.toByteArray());
                    }
                    break;
                case 0x01: // ACK while a resume goes on
                    if (resumeStep == 1) {
                        write(out, concat(new byte[]{0x00}, le(resume.length)));
                        resumeStep = 2;
                    } else if (resumeStep == 2) {
                        int n = Math.min(1024, resume.length - resumeOffset);
                        write(out, concat(new byte[]{0x02}, Arrays.copyOfRange(resume, resumeOffset, resumeOffset + n)));
                        resumeOffset += n;
                        resumeStep = resumeOffset < resume.length ? 2 : 3;
                    } else if (resumeStep == 3) {
                        write(out, 0x03);
                        resumeStep = 4;
                    } else if (resumeStep == 4) {
                        reportTo = out; // this controller now follows the job
                        resumeStep = 0;
                    }
                    break;
                case 0x00: // file length
                    uploadLength = readIntLe(in);
                    if (uploadLength > maxFileLength) {
                        upload = null;
                        write(out, 0x01, 0x01);
                    } else {
                        upload = new ByteArrayOutputStream();
                        write(out, 0x01, 0x00);
                    }
                    break;
                case 0x02: { // file data, in pages of at most 1024 bytes
                    byte[] page = new byte[Math.min(1024, uploadLength - (upload == null ? 0 : upload.size()))];
                    in.readFully(page);
                    if (upload != null) {
                        upload.write(page);
                    }
                    write(out, 0x01, 0x00);
                    break;
                }
                case 0x03: // file done
                    if (upload != null) {
                        load(upload.toByteArray());
                        upload = null;
                    }
                    write(out, 0x01, 0x00);
                    break;
                case 0x04: // start
                    reportTo = out;
                    startSewing();
                    break;
                case 0x05: // stop
                    synchronized (this) {
                        sewing = false;
                        write(out, 0x07, 0x00);
                    }
                    break;
                case 0x06: // trim: recorded in commands
                    break;
                case 0x10: // quit
                    synchronized (this) {
                        sewing = false;
                        dst = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Stitches and colour ends from the 3-byte records after the 512-byte header. */
    private synchronized void load(byte[] file) {
        List<Integer> ends = new ArrayList<>();
        int stitches = 0;
        for (int i = 512; i + 2 < file.length; i += 3) {
            int b = file[i + 2] & 0xFF;
            if (b == 0xF3) {
                break;
            } else if ((b & 0xC3) == 0xC3) {
                ends.add(stitches - 1);
            } else {
                stitches++;
            }
        }
        ends.add(stitches - 1);
        dst = file;
        colourEnds = ends;
        total = stitches;
        current = 0;
    }

    private synchronized void startSewing() {
        if (dst == null || sewing) {
            return;
        }
        sewing = true;
        final int run = ++runs;
        daemon(() -> sew(run));
    }

    private void sew(int run) {
        while (running) {
            try {
                Thread.sleep(stitchMillis);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (!sewing || run != runs || dst == null) {
                    return;
                }
                current++;
                report(concat(new byte[]{0x07, 0x01}, le(current)));
                if (current >= total) {
                    report(new byte[]{0x07, 0x02});
                    sewing = false;
                    dst = null;
                } else if (colourEnds.contains(current - 1)) {
                    report(concat(concat(new byte[]{0x07, 0x03}, le(current)), new byte[]{0x00}));
                    sewing = false;
                }
            }
        }
    }

    /** Status goes to the controller following the job; it sews on when that one is gone. */
    private void report(byte[] packet) {
        OutputStream out = reportTo;
        if (out != null) {
            try {
                write(out, packet);
            } catch (IOException ignored) {
            }
        }
    }

    private static void write(OutputStream out, int... bytes) throws IOException {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = (byte) bytes[i];
        }
        write(out, b);
    }

    private static void write(OutputStream out, byte[] b) throws IOException {
        synchronized (out) {
            out.write(b);
            out.flush();
        }
    }

    private static int readIntLe(DataInputStream in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    private static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "embroidery-machine");
        t.setDaemon(true);
        t.start();
    }
}
