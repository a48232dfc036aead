package dvns.milan.data.storage;

import dvns.gui.ModalProgress;
import dvns.util.BadUserNamePasswordException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Version 1 of the offline data file, kept in the manager's data directory under the name the
 * manager calculates from the user name. Layout: the magic string, the offline flag byte, a salt,
 * a check value proving the password, the escrow key encrypted with a key made from the password,
 * then the data encrypted with a key made from the password and the escrow key. The escrow key
 * comes from the server (Milan_LookupEscrowKey) when going offline; keeping it in the file lets
 * the data be read offline with the password alone.
 */
public class OfflineV1 implements FileHandler
{
	private static final String MAGIC = "MILANOFFLINE1";
	/**
	 * MAGIC is 13 ASCII characters, so the flag byte is at offset 15. This holds only while MAGIC
	 * stays ASCII, since writeUTF counts encoded bytes, not characters.
	 */
	private static final int    FLAGPOS = MAGIC.length() + 2; // writeUTF adds a two-byte length
	/**
	 * Not stored in the file, so changing it makes every existing file's keys come out different
	 * and the files unreadable.
	 */
	private static final int    ITERATIONS = 10000;
	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	private FileManager _manager;

	/**
	 * Keeps the manager only; it is still being built, so its getters are not called here.
	 */
	public OfflineV1(FileManager manager)
	{
		_manager = manager;
	}

	private File getFile() throws IOException
	{
		return new File(_manager.getDataDirectory(), _manager.calculateFileName());
	}

	public boolean fileExists()
	{
		try
		{
			return getFile().exists();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean fileIsValid()
	{
		try
		{
			File file = getFile();
			if (!file.exists() || !file.canRead())
				return false;
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try
			{
				// An empty or short file throws EOFException here, which counts as invalid.
				return MAGIC.equals(in.readUTF());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isOffline()
	{
		if (!fileIsValid())
			return false;
		try
		{
			RandomAccessFile raf = new RandomAccessFile(getFile(), "r");
			try
			{
				raf.seek(FLAGPOS);
				// Only the value 1 means offline; any other byte reads as online.
				return raf.readByte() == 1;
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Clears the offline flag in place; true when there is no file to mark.
	 */
	public boolean markOnline() throws IOException
	{
		// An existing but invalid file gives false; a missing one gives true.
		if (!fileIsValid())
			return !fileExists();
		RandomAccessFile raf = new RandomAccessFile(getFile(), "rw");
		try
		{
			raf.seek(FLAGPOS);
			// Only the flag byte changes, so nothing is decrypted or encrypted again.
			raf.writeByte(0);
		} finally {
			raf.close();
		}
		return true;
	}

	public boolean testValidUserNamePassword() throws IOException, BadUserNamePasswordException
	{
		// checkPassword throws on a mismatch, so reaching the return means the password matched.
		readHeader().checkPassword(_manager.getPasswordForEscrow());
		return true;
	}

	public String getEscrowedKeyFromDataFile() throws IOException, BadUserNamePasswordException
	{
		return readHeader().escrowKey(_manager.getPasswordForEscrow());
	}

	public long getDataLength() throws IOException
	{
		// The whole file's length, header included, not the length of the decrypted data.
		return getFile().length();
	}

	public void clearDataCache() throws IOException
	{
		File file = getFile();
		// A missing file is not an error.
		if (file.exists() && !file.delete())
			throw new IOException("Unable to delete offline data file " + file.getAbsolutePath());
	}

	/**
	 * The decrypted data; a wrong password throws BadUserNamePasswordException.
	 */
	public InputStream getInputStream() throws BadUserNamePasswordException, Exception
	{
		Header header = readHeader();
		String password = _manager.getPasswordForEscrow();
		// Checks the password first, so a wrong password throws before the file is opened for
		// data.
		String escrow = header.escrowKey(password);
		Cipher cipher = Cipher.getInstance(CIPHER);
		// The data key needs both the password and the escrow key, with the same salt as the
		// password key.
		cipher.init(Cipher.DECRYPT_MODE, key(password + escrow, header._salt), new IvParameterSpec(header._dataIV));
		InputStream in = new FileInputStream(getFile());
		long skip = header._length;
		// skip may pass fewer bytes than asked, so it repeats until the header is behind.
		while (skip > 0)
			skip -= in.skip(skip);
		return new CipherInputStream(in, cipher);
	}

	/**
	 * Starts a new file marked offline, with the manager's escrow key or, lacking one, the key
	 * kept in the existing file. The caller writes the data and closes the stream.
	 */
	public OutputStream getOutputStream(ModalProgress progress) throws BadUserNamePasswordException, Exception
	{
		String password = _manager.getPasswordForEscrow();
		String escrow = _manager.getEscrowKey();
		if (escrow == null || escrow.length() == 0)
		{
			if (!fileIsValid())
				throw new IOException("No offline key has been obtained from the server.");
			escrow = getEscrowedKeyFromDataFile();
		}
		if (progress != null)
			progress.setNote("Encrypting offline data");
		// Fresh salt and IVs on every save, so each save gives new keys and a new check value.
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[16];
		byte[] keyIV = new byte[16];
		byte[] dataIV = new byte[16];
		random.nextBytes(salt);
		random.nextBytes(keyIV);
		random.nextBytes(dataIV);
		SecretKeySpec pwKey = key(password, salt);
		Cipher keyCipher = Cipher.getInstance(CIPHER);
		keyCipher.init(Cipher.ENCRYPT_MODE, pwKey, new IvParameterSpec(keyIV));
		// PKCS5 pads to the next multiple of 16, so the sealed length varies with the key, for
		// example 20 bytes becoming 32; hence its length is written ahead of it.
		byte[] sealed = keyCipher.doFinal(escrow.getBytes("UTF-8"));

		// Truncates the existing file; from here the old data and escrowed key are gone.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(getFile()));
		// This order must match readHeader field for field.
		out.writeUTF(MAGIC);
		out.writeByte(1);
		out.write(salt);
		out.write(check(pwKey));
		out.write(keyIV);
		out.writeInt(sealed.length);
		out.write(sealed);
		out.write(dataIV);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key(password + escrow, salt), new IvParameterSpec(dataIV));
		// CipherOutputStream writes the final padded block only on close, so an unclosed stream
		// leaves the data unreadable.
		return new CipherOutputStream(out, cipher);
	}

	private Header readHeader() throws IOException
	{
		if (!fileIsValid())
			throw new IOException("No valid offline data file found.");
		DataInputStream in = new DataInputStream(new FileInputStream(getFile()));
		try
		{
			Header header = new Header();
			in.readUTF();
			in.readByte();
			in.readFully(header._salt);
			in.readFully(header._check);
			in.readFully(header._keyIV);
			header._sealed = new byte[in.readInt()];
			in.readFully(header._sealed);
			in.readFully(header._dataIV);
			// Adds up to 100 plus the sealed length; a 32-byte sealed key puts the data at offset
			// 132. Must change with the layout.
			header._length = FLAGPOS + 1 + 16 + 32 + 16 + 4 + header._sealed.length + 16;
			return header;
		} finally {
			in.close();
		}
	}

	private static SecretKeySpec key(String secret, byte[] salt) throws IOException
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// PBKDF2 with HMAC-SHA1 gives a 128-bit AES key.
			byte[] bytes = factory.generateSecret(new PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, 128)).getEncoded();
			return new SecretKeySpec(bytes, "AES");
		} catch (Exception e) {
			throw new IOException("Unable to make the offline data key", e);
		}
	}

	/**
	 * A value only the right password's key gives, so a wrong password is told apart before
	 * any data is decrypted.
	 */
	private static byte[] check(SecretKeySpec key) throws IOException
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(key);
			// HmacSHA256 gives 32 bytes, the size of Header._check.
			return mac.doFinal(MAGIC.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IOException("Unable to check the offline data key", e);
		}
	}

	/**
	 * The fixed part of the file, ahead of the encrypted data.
	 */
	private static class Header
	{
		private byte[] _salt = new byte[16];
		private byte[] _check = new byte[32];
		private byte[] _keyIV = new byte[16];
		private byte[] _sealed;
		private byte[] _dataIV = new byte[16];
		private long   _length;

		private SecretKeySpec checkPassword(String password) throws IOException, BadUserNamePasswordException
		{
			// A null password is keyed as the empty string, as getPasswordForEscrow does.
			SecretKeySpec pwKey = key(password == null ? "" : password, _salt);
			if (!MessageDigest.isEqual(check(pwKey), _check))
				throw new BadUserNamePasswordException();
			return pwKey;
		}

		private String escrowKey(String password) throws IOException, BadUserNamePasswordException
		{
			SecretKeySpec pwKey = checkPassword(password);
			try
			{
				Cipher cipher = Cipher.getInstance(CIPHER);
				cipher.init(Cipher.DECRYPT_MODE, pwKey, new IvParameterSpec(_keyIV));
				// The password already matched, so a failure here means damaged key bytes and is
				// reported as IOException, not as a bad password.
				return new String(cipher.doFinal(_sealed), "UTF-8");
			} catch (Exception e) {
				throw new IOException("Offline data file key is damaged", e);
			}
		}
	}
}
