/*
 * Decides where an application's data is read from and written to. Each storage call goes to a
 * plain file named by a system property when that property is set, and otherwise to an OfflineV1
 * handler built around this instance. Subclasses supply the user, server and escrow details
 * through the abstract getters. Helpers derive a per-user file name from an MD5 digest of the
 * lowercased user name, and find or create a per-user data directory under the home folder. The
 * input and output properties are checked separately, so reads and writes can be redirected
 * independently.
 */
package dvns.milan.data.storage;

import dvns.gui.ModalProgress;
import dvns.util.BadUserNamePasswordException;
import dvns.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FileManager implements FileHandler
{
	/**
	 * When this property holds a non-empty file name, every read-side call (existence, validity,
	 * offline state, length, input stream) uses that file instead of the handler.
	 */
	public final static String DEBUGINPUTPROP  = "dvns.milan.data.storage.FileManager.DEBUGInputXML";
	/**
	 * When non-empty, output streams write straight to this file and clearDataCache does nothing.
	 */
	public final static String DEBUGOUTPUTPROP = "dvns.milan.data.storage.FileManager.DEBUGOutputXML";
	/**
	 * Supplies the escrow key returned while debug input is active.
	 */
	public final static String DEBUGINPUTESCROWKEY   = "dvns.milan.data.storage.FileManager.DEBUGInputXMLEscrowKey";

	private OfflineV1 _fileHandler;

	public abstract String getFileBaseName();
	public abstract String getUserName();
	public abstract String getPasswordForEscrow();
	public abstract String getEscrowKey();
	public abstract String getServerName();
	public abstract int getServerPort();

	/**
	 * Hands this to OfflineV1 before any subclass constructor body has run, so subclass fields are
	 * still unassigned at that moment.
	 */
	protected FileManager() 
	{
		_fileHandler = new OfflineV1(this);
	}

	private String getDebugInputFileName()
	{
		String ret = null;
		// Property lookup can throw a SecurityException under a security manager; that is logged
		// and treated as unset.
		try
		{
		ret=System.getProperty(DEBUGINPUTPROP);
		} catch (Exception e) {
			getLog().log(Level.WARNING,"Error determining if debug input file exists",e);
		}
		return ret;
	}
	
	private String getDebugOutputFileName()
	{
		String ret = null;
		try
		{
		ret=System.getProperty(DEBUGOUTPUTPROP);
		} catch (Exception e) {
			getLog().log(Level.WARNING,"Error determining if debug input file exists",e);
		}
		return ret;		
	}
	
	/**
	 * Unlike the other property readers, a missing or empty value here is turned into an
	 * IOException.
	 */
	protected String getDebugInputEscrowKey() throws IOException
	{
		String ret = null;
		try
		{
		ret=System.getProperty(DEBUGINPUTESCROWKEY);
		} catch (Exception e) {
			getLog().log(Level.SEVERE,"Unable to find escrow key from property 'dvns.milan.data.storage.FileManager.DEBUGInputXMLEscrowKey' when loading raw XML!",e);
		}
		if (ret == null || ret.length()<1) throw new IOException("Escrow key does not exist withen raw 'INPUT XML' from debug mode make sure 'dvns.milan.data.storage.FileManager.DEBUGInputXMLEscrowKey' property was set!");
		return ret;
	}
	
	/**
	 * Re-read on every call, so changing the property at run time switches the data source for the
	 * next call.
	 */
	protected boolean debugInput()
	{
		String tmp = getDebugInputFileName();
		if (tmp != null && tmp.length() > 0)
		{
			return true;
		}
		return false;
	}
	
	protected boolean debugOutput()
	{
		String tmp = getDebugOutputFileName();
		if (tmp != null && tmp.length() > 0)
		{
			return true;
		}
		return false;		
	}

	public boolean fileExists()
	{
		if (debugInput())
		{
			return new File(getDebugInputFileName()).exists();
		} else {
			return _fileHandler.fileExists();
		}
	}

	/**
	 * In debug mode validity only means the file exists and is readable; its contents are not
	 * inspected.
	 */
	public boolean fileIsValid()
	{
		if (debugInput())
		{
			File tmp = new File(getDebugInputFileName());
			if (tmp.exists() && tmp.canRead())
			{
				return true;
			}
			return false;
		} else {
			return _fileHandler.fileIsValid();
		}
	}

	public boolean isOffline()
	{
		if (debugInput())
		{
			File tmp = new File(getDebugInputFileName());
			if (tmp.exists() && tmp.canRead())
			{
				return true;
			}
			return false;			
		} else {
			return _fileHandler.isOffline();
		}
	}

	public boolean markOnline() throws IOException
	{
		if (debugInput())
		{
			return true;
		} else {
			return _fileHandler.markOnline();
		}
	}

	/**
	 * Debug input returns true without checking any credentials.
	 */
	public boolean testValidUserNamePassword()
		throws IOException, BadUserNamePasswordException
	{
		if (debugInput())
		{
			return true;
		} else {
			return _fileHandler.testValidUserNamePassword();
		}
	}

	public String getEscrowedKeyFromDataFile()
		throws IOException, BadUserNamePasswordException
	{
		if (debugInput())
		{
			return getDebugInputEscrowKey();
		} else {
			return _fileHandler.getEscrowedKeyFromDataFile();
		}
	}

	public long getDataLength() throws IOException
	{
		if (debugInput())
		{
			return new File(getDebugInputFileName()).length();
		} else {
			return _fileHandler.getDataLength();
		}
	}

	/**
	 * Gated on the output property, not the input one.
	 */
	public void clearDataCache()
		throws IOException
	{
		if (debugOutput())
		{
			return;
		} else {
			_fileHandler.clearDataCache();
		}
	}

	/**
	 * Opens a new stream on each call; the caller must close it.
	 */
	public InputStream getInputStream()
		throws BadUserNamePasswordException, Exception
	{
		if (debugInput())
		{
			return new FileInputStream(getDebugInputFileName());
		} else {
			return _fileHandler.getInputStream();
		}
	}

	public OutputStream getOutputStream()
		throws BadUserNamePasswordException, Exception
	{
		if (debugOutput())
		{
			return new FileOutputStream(getDebugOutputFileName());
		} else {
			return _fileHandler.getOutputStream(null);
		}
	}
	
	public OutputStream getOutputStream(ModalProgress progress)
		throws BadUserNamePasswordException, Exception
	{
		if (debugOutput())
		{
			return new FileOutputStream(getDebugOutputFileName());
		} else {
			return _fileHandler.getOutputStream(progress);
		}
	}

	protected String calculateFileName()
	{
		String algorithm = "MD5";
		// Lowercasing first makes "TestUser" and "testuser" map to the same file; getBytes uses
		// the platform default charset.
		byte[] codedBytes = getUserName().toLowerCase().getBytes(); 
		try

		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] dataBytes = md.digest(codedBytes);
			// Produces base_<hex of the 16-byte digest>_BF, e.g. "testapp_" plus the hex digest
			// plus "_BF".
			return getFileBaseName()+ "_" + StringUtils.hexStringFromBytes(dataBytes) + "_BF";
		} catch ( NoSuchAlgorithmException nsae ) {
			getLog().log(Level.WARNING, "ALGORITHM " + algorithm + " IS NOT AVAILABLE!",nsae);
			// Without MD5 the raw name bytes are hex-encoded instead, giving e.g.
			// testapp_NOMD5_<hex>_BF.DAT.
			return getFileBaseName() + "_NO" + algorithm + "_" + StringUtils.hexStringFromBytes(codedBytes) + "_BF.DAT";
		}
	}

	private File getHomeDir()
	{
		return new File(System.getProperty("user.home"));
	}


	protected File getDataDirectory() 
		throws IOException, FileNotFoundException
	{
		File homeDir = getHomeDir();
		File windowsDataDir = new File(homeDir,"Application Data");		
		File vistaDataDir = new File(homeDir,"AppData");
		vistaDataDir = new File(vistaDataDir,"Roaming");
		String googleAppName = "";
		String dirBase;
		File baseDir;

		File dataDir = null;
		
		// AppData/Roaming is tried first, so a home holding both folders uses
		// AppData/Roaming/Milan; with neither, ~/.milan is used.
		if (vistaDataDir != null && vistaDataDir.exists() && vistaDataDir.isDirectory())
		{
			getLog().log(DEFL,"Stinks like vista data storage...");
			baseDir = vistaDataDir;
			dirBase = "Milan";
		} else if (windowsDataDir != null && windowsDataDir.exists() && windowsDataDir.isDirectory())
		{
			getLog().log(DEFL,"Smells like windows data storage...");
			baseDir = windowsDataDir;
			dirBase = "Milan";
		} else {
			baseDir = homeDir;
			dirBase = ".milan";
			getLog().log(DEFL,"*nix/Posix style user data storage");
		}
		dataDir = testForOrCreateDataDir(baseDir,dirBase+googleAppName);
		if (dataDir != null)
		{
			getLog().log(DEFL,"Using Data Directory: " + dataDir.getAbsolutePath());
			return dataDir;
		} else {

			// fall back to numbered directory names until one is usable
			for(int i = 0; i < Integer.MAX_VALUE; i++)
			{
				// Candidates are dirBase followed by 0, 1, 2 and so on; e.g. if ~/.milan is a
				// plain file, the next try is ~/.milan0.
				dataDir = testForOrCreateDataDir(baseDir,dirBase+i);
				if (dataDir != null)
				{
					getLog().log(DEFL,"Using Data Directory: "+dataDir.getAbsolutePath());
					return dataDir;
				}
			}
		}
		throw new FileNotFoundException("Unable to find available data directory in '"+baseDir+"' using '"+dirBase+"'");
	}

	/**
	 * Returns an existing directory as is, and null when a non-directory has that name; otherwise
	 * mkdir creates one level only, so baseDir must already exist, and a failed mkdir also gives
	 * null.
	 */
	private File testForOrCreateDataDir(File baseDir,String dirName)
	{
		File dir = new File(baseDir,dirName);
		if (dir.exists())
		{
			if (dir.isDirectory())
			{
				return dir;
			} else {
				getLog().log(Level.WARNING,"Found file '"+dir.getAbsolutePath()+"' which was not a directory!");
				return null;
			}
		} else if (dir.mkdir())
		{
			return dir;
		}
		return null;
	}
	
	/**
	 * Sets WARNING on each call, so messages logged at DEFL (INFO) are dropped.
	 */
	protected Logger getLog()
	{
		Logger ret = Logger.getLogger("dvns.milan.data.storage.FileManager");
		ret.setLevel(Level.WARNING);
		return ret;
	}
	
	protected static Level DEFL = Level.INFO;
	
	/**
	 * Manual test: the anonymous subclass pins the file name to "testdatafile". With arguments it
	 * serializes them as a String[]; otherwise it reads back and prints a previously written
	 * array.
	 */
	public static void main(String[] args) throws Exception
	{
		FileManager tmp = new FileManager() {
			public String getFileBaseName() { return "testapp"; }
			public String getUserName() { return "testuser"; }
			public String getPasswordForEscrow() { return "password"; }
			public String getEscrowKey() { return "obtainedescrow"; }
			public String getServerName() { return "localhost"; }
			public int    getServerPort() { return 1454; }
			protected String calculateFileName()
			{
				return "testdatafile";
			}
		};

		System.out.println("FileManger has datafile? " + tmp.fileExists());
		System.out.println("DataFile is valid? " + tmp.fileIsValid());

		if (args.length > 0)
		{
			ObjectOutputStream out = new ObjectOutputStream(tmp.getOutputStream(null));
			out.writeObject(args);
			out.close();
			System.out.println("Wrote " + args.length + " strings to data file");
		} else if (tmp.fileIsValid()) {
			ObjectInputStream in = new ObjectInputStream(tmp.getInputStream());
			String[] t = (String[]) in.readObject();
			System.out.println("Decrypted " + t.length + " strings:");
			for(int i=0;i<t.length;i++)
			{
				System.out.println(i + ":" + t[i]);
			}
		} else {
			System.out.println("Do not have valid data file to read");
		}
	}
}
