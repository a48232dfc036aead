package dvns.util;

import dvns.crypt.RSAKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The connection to the server for one user: logs in with Milan_Login, keeps the session token
 * in its HTTPComm and logs out with Milan_Logout. The password goes in the login request as
 * typed; the RSA key is kept with the connection.
 */
public class IOManager {
    private final String _host;
    private final int _port;
    private final RSAKey _key;
    protected HTTPComm _comm;
    protected String _user;
    protected String _password;
    /**
     * Outcome of the last login: 1 logged in, 0 no answer from the server, and after a refused
     * password the failed attempts the server counted (0 when it gave none).
     */
    protected int _canComm;
    private int _attempts;

    public IOManager(String host, int port, RSAKey key) throws Exception {
        _host = host;
        _port = port;
        _key = key;
        _comm = new HTTPComm(host, port);
    }

    /** A second connection for the same user that shares the session token. */
    protected IOManager(IOManager other) {
        _host = other._host;
        _port = other._port;
        _key = other._key;
        _user = other._user;
        _password = other._password;
        _canComm = other._canComm;
        _attempts = other._attempts;
        try {
            _comm = new HTTPComm(_host, _port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Only the token is copied, not the HTTPComm, so the two connections can each build a
        // request without overwriting the other's body.
        _comm._token = other._comm._token;
    }

    public HTTPComm getComm() {
        return _comm;
    }

    public void setUserPass(String user, String password) {
        _user = user;
        _password = password;
    }

    /**
     * Logs in with the current user and password. False when the server cannot be reached; a
     * refused login throws BadUserNamePasswordException or LockoutException.
     */
    public boolean canComm() throws Exception {
        // Reset first, so an unreachable server leaves 0 here and not the outcome of an earlier
        // login.
        _canComm = 0;
        Transaction.log("Milan_Login", 1);
        DataOutput out = _comm.getOutput("Milan_Login", 1);
        out.writeUTF(_user);
        out.writeUTF(_password);
        DataInput in;
        try {
            in = _comm.getInput();
        } catch (IOException e) {
            System.out.println("Unable to contact server: " + e);
            return false;
        }
        Transaction.ReturnHeader header;
        try {
            header = Transaction.processReturnHeader(in, 1);
        } catch (BadUserNamePasswordException e) {
            // Stored before rethrowing, so the failed attempts can still be read after the
            // exception.
            _canComm = e.getAttempts();
            throw e;
        }
        // The message of a successful login is the session token, which getOutput writes into
        // every later request.
        _comm._token = header.message;
        // On success the detail code holds the failed attempts that the server counted.
        _attempts = header.detailCode;
        _canComm = 1;
        return true;
    }

    /** Failed login attempts since the last successful login, as the server gave them at login. */
    public int getAttempts() {
        return _attempts;
    }

    /** Ends the server session, if there is one. */
    public void logOut() throws Exception {
        // An empty token means there was no login, or a logout has already been sent.
        if (_comm._token.length() == 0) return;
        Transaction.log("Milan_Logout", 1);
        _comm.getOutput("Milan_Logout", 1);
        DataInput in = _comm.getInput();
        // Cleared before the header is read, so even a refused logout ends the session here and a
        // second logOut sends nothing.
        _comm._token = "";
        Transaction.processReturnHeader(in, 1);
    }
}
