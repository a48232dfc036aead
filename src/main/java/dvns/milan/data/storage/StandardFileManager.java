package dvns.milan.data.storage;

import dvns.gui.ModalProgress;
import dvns.util.BadUserNamePasswordException;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The file manager the program uses: one user's offline copy of a serializable object (the
 * session), stored under the user's data folder, or under the offline directory given at start.
 */
public class StandardFileManager<T extends Serializable> extends FileManager
{
	private String _userName;
	private String _password;
	private String _escrowKey;
	private String _serverName;
	private int    _serverPort;
	private String _baseName;
	private String _offlineDir;

	public StandardFileManager(String userName, String password, String serverName, int serverPort,
		String baseName, String offlineDir)
	{
		_userName = userName;
		_password = password;
		_serverName = serverName;
		_serverPort = serverPort;
		_baseName = baseName;
		_offlineDir = offlineDir;
	}

	public String getFileBaseName() { return _baseName; }
	public String getUserName() { return _userName; }
	/**
	 * Null becomes the empty string, so key derivation is never handed null.
	 */
	public String getPasswordForEscrow() { return _password == null ? "" : _password; }
	public String getEscrowKey() { return _escrowKey; }
	public String getServerName() { return _serverName; }
	public int getServerPort() { return _serverPort; }

	public void setUserName(String userName) { _userName = userName; }
	public void setPassword(String password) { _password = password; }
	public void setEscrowKey(String escrowKey) { _escrowKey = escrowKey; }

	/**
	 * The offline directory given at start when there is one, created if missing.
	 */
	@Override
	protected File getDataDirectory() throws IOException
	{
		// Null or empty falls back to the inherited data directory.
		if (_offlineDir == null || _offlineDir.length() == 0)
			return super.getDataDirectory();
		File dir = new File(_offlineDir);
		// An existing directory is used as is; mkdirs also creates missing parents.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Unable to use offline directory " + dir.getAbsolutePath());
		return dir;
	}

	/**
	 * The stored object, or null when there is no valid file or the password does not open it.
	 */
	@SuppressWarnings("unchecked")
	public T loadFile() throws Exception
	{
		// No valid file gives null without opening any stream.
		if (!fileIsValid())
			return null;
		ObjectInputStream in;
		try
		{
			in = new ObjectInputStream(getInputStream());
		} catch (BadUserNamePasswordException e) {
			// A wrong password reads as no file; other failures propagate.
			return null;
		}
		try
		{
			// Generic types are erased, so this cast checks nothing; a wrong type fails later,
			// where the caller uses it.
			return (T) in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Closes the progress dialog when done, written or not, since its caller waits on it.
	 */
	public void saveFile(T data, ModalProgress progress) throws Exception
	{
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(getOutputStream(progress));
			try
			{
				out.writeObject(data);
			} finally {
				// Closing here closes the cipher stream too, which writes the final block.
				out.close();
			}
		} finally {
			if (progress != null)
				progress.close();
		}
	}
}
