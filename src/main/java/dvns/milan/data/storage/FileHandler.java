package dvns.milan.data.storage;

import dvns.gui.ModalProgress;
import dvns.util.BadUserNamePasswordException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Access to one user's offline data file: its state, the key escrowed in it, and streams over
 * its decrypted content.
 */
public interface FileHandler
{
	/**
	 * Existence only; a file can exist and still fail fileIsValid, which also reads the start of
	 * the file.
	 */
	boolean fileExists();

	boolean fileIsValid();

	/**
	 * True when the file holds data saved while working offline that has not gone online again.
	 */
	boolean isOffline();

	boolean markOnline() throws IOException;

	/**
	 * Either returns true or throws; a wrong password arrives as BadUserNamePasswordException,
	 * never as false.
	 */
	boolean testValidUserNamePassword() throws IOException, BadUserNamePasswordException;

	String getEscrowedKeyFromDataFile() throws IOException, BadUserNamePasswordException;

	long getDataLength() throws IOException;

	void clearDataCache() throws IOException;

	InputStream getInputStream() throws BadUserNamePasswordException, Exception;

	OutputStream getOutputStream(ModalProgress progress) throws BadUserNamePasswordException, Exception;
}
