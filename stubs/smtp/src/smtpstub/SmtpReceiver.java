package smtpstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a mail server: a small SMTP receiver on 127.0.0.1 that saves each message it is
 * given as a file (message-N.eml) in a folder. The program's bug reports and Email Support reach
 * it through the system properties mail.smtp.host and mail.smtp.port.
 *
 * Usage: java smtpstub.SmtpReceiver PORT FOLDER
 */
public class SmtpReceiver implements Runnable {
    private final ServerSocket _server;
    private final File _folder;
    private int _count;

    public SmtpReceiver(int port, File folder) throws Exception {
        _server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        _folder = folder;
        _folder.mkdirs();
    }

    public int getPort() { return _server.getLocalPort(); }

    /** Starts accepting in a daemon thread and returns this receiver. */
    public SmtpReceiver start() {
        Thread t = new Thread(this, "smtp-receiver");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws Exception { _server.close(); }

    public void run() {
        while (!_server.isClosed()) {
            try {
                Socket s = _server.accept();
                try {
                    session(s);
                } finally {
                    s.close();
                }
            } catch (Exception e) {
                if (!_server.isClosed()) e.printStackTrace();
            }
        }
    }

    private void session(Socket s) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1"), true);
        reply(out, "220 localhost SMTP stand-in");
        String line;
        while ((line = in.readLine()) != null) {
            String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
            if (cmd.equals("DATA")) {
                reply(out, "354 End data with <CR><LF>.<CR><LF>");
                File f;
                synchronized (this) {
                    f = new File(_folder, "message-" + (++_count) + ".eml");
                }
                Writer w = new OutputStreamWriter(new FileOutputStream(f), "ISO-8859-1");
                try {
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        w.write(line.startsWith("..") ? line.substring(1) : line);
                        w.write("\r\n");
                    }
                } finally {
                    w.close();
                }
                reply(out, "250 OK saved " + f.getName());
            } else if (cmd.equals("QUIT")) {
                reply(out, "221 Bye");
                return;
            } else if (cmd.equals("EHLO") || cmd.equals("HELO")) {
                // Unlike a real mail server, the EHLO reply advertises no extensions such as
                // STARTTLS or AUTH.
                reply(out, "250 localhost");
            } else {
                // Any other command, in any order, gets 250 OK here, where a real server answers
                // bad syntax or sequence with 5xx codes.
                reply(out, "250 OK");
            }
        }
    }

    private static void reply(PrintWriter out, String text) {
        out.print(text + "\r\n");
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        SmtpReceiver r = new SmtpReceiver(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("SMTP stand-in on 127.0.0.1:" + r.getPort() + ", saving to " + args[1]);
        r.run();
    }
}
