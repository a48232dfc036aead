package dvns.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One transaction at a time with the server: getOutput starts a request body, getInput POSTs it
 * to http://HOST:PORT/milan and returns the answer. The body begins with the transaction name,
 * its version and the session token (empty before login).
 */
public class HTTPComm {
    private final URL _url;
    /** Session token from the login; set by IOManager. */
    String _token = "";
    private ByteArrayOutputStream _request;

    public HTTPComm(String host, int port) throws IOException {
        _url = new URL("http", host, port, "/milan");
    }

    public DataOutputStream getOutput(String name, int version) throws Exception {
        // Each call drops any request that was started but not yet sent.
        _request = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(_request);
        out.writeUTF(name);
        out.writeInt(version);
        out.writeUTF(_token);
        return out;
    }

    public DataInputStream getInput() throws Exception {
        if (_request == null) throw new IllegalStateException("No request was started");
        byte[] body = _request.toByteArray();
        // Cleared before connecting, so a failed send is never repeated and the next transaction
        // has to start with getOutput.
        _request = null;
        HttpURLConnection con = (HttpURLConnection) _url.openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            // With a fixed length the body is streamed without being buffered again, and exactly
            // body.length bytes must be written.
            con.setFixedLengthStreamingMode(body.length);
            OutputStream os = con.getOutputStream();
            os.write(body);
            os.close();
            // Any status other than 200 becomes an IOException, which canComm treats the same as
            // an unreachable server.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
            }
            InputStream is = con.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) answer.write(buf, 0, n);
            is.close();
            // The whole answer is copied before the finally block disconnects, so the returned
            // stream can still be read afterwards.
            return new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
        } finally {
            con.disconnect();
        }
    }
}
