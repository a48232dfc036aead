/*
 * Connects the client to the server and falls back to a password-keyed offline file when the
 * server can't be reached. getSession picks one of three outcomes: a fresh server session, the
 * loaded offline session, or an upload of offline notes followed by logout and exit. putSession
 * either sends the charts or saves the file. The original instance, built by the public
 * constructor, keeps one secondary copy in a queue. getBackgroundIO lends that copy out with a
 * Runnable queued on it, and callers give it back with putBackgroundIO. logOut on the original
 * runs those queued Runnables before logging the copy out.
 */
package dvns.milan.io;

import dvns.crypt.RSAKey;
import dvns.data.Query;
import dvns.gui.IncrementingProgressMonitor;
import dvns.gui.ModalProgress;
import dvns.gui.MsgDlg;
import dvns.milan.data.Session;
import dvns.milan.data.lookups.Relation;
import dvns.milan.data.storage.StandardFileManager;
import dvns.util.BadUserNamePasswordException;
import dvns.util.IOManager;
import dvns.util.LockoutException;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

public class MilanIO extends IOManager {
	/**
	 * Gates every server-only operation below; setOnline and getSession set it to true, and logOut
	 * sets it to false.
	 */
	private boolean _online;
	/**
	 * Null means there is no offline fallback; copies made by the private constructor always leave
	 * it null.
	 */
	private StandardFileManager<Session> _fileManager;
	/**
	 * Holds one SecondaryLogoutThread per copy; the threads are started only inside
	 * closeDownSecondary.
	 */
	private List<SecondaryLogoutThread> _secondaryIOs;//only created and used on instance which is directly connected to server
	private LinkedBlockingQueue<MilanIO> _secondaryQue;//only used on the original instance
	private LinkedBlockingQueue<Runnable> _outstandingLogoutActions;//only exists if the MilanIO was created from original instance

	public MilanIO(String host, int port, RSAKey key, StandardFileManager<Session> fileManager, boolean online) throws Exception {
		super(host, port, key);
		_online = online;
		_secondaryIOs = new ArrayList<SecondaryLogoutThread>();
		_secondaryQue = new LinkedBlockingQueue<MilanIO>();
		// With no Runnable queue, addRunnable on the original instance does nothing.
		_outstandingLogoutActions = null;
		_fileManager = fileManager;
	}

	/**
	 * Builds a copy for background work. It has a Runnable queue but no secondary structures, so
	 * calling getBackgroundIO or putBackgroundIO on a copy fails.
	 */
	private MilanIO(MilanIO other) {
		super(other);
		_online = other._online;
		_outstandingLogoutActions = new LinkedBlockingQueue<Runnable>();
		_secondaryIOs = null;
		_secondaryQue = null;
	}

	private void addRunnable(Runnable runnable) throws InterruptedException {
		// Drops null Runnables, and anything passed to an instance that has no queue.
		if (runnable != null && _outstandingLogoutActions != null) {
			_outstandingLogoutActions.put(runnable);
		}
	}

	private void addSecondaryLogoutThread(SecondaryLogoutThread _SecondaryLogoutThread) {
		_secondaryIOs.add(_SecondaryLogoutThread);
	}

	/**
	 * Lends out the single secondary copy. The copy is created lazily on the first call, or after
	 * closeDownSecondary has emptied the list. The Runnable is not run now; it is queued on the
	 * copy and runs at logout. Example: the first call finds the list empty, creates copy id 1,
	 * queues it and then takes it back. A second call made before putBackgroundIO finds the list
	 * at size 1 and an empty queue, so it blocks in take().
	 */
	public MilanIO getBackgroundIO(Runnable runnable) throws InterruptedException {
		if (_secondaryIOs != null && _secondaryQue != null) {
			MilanIO milanio = null;
			if (_secondaryIOs.size() < 1) {
				milanio = createAdditionalMilanIO();
				// The id is size plus one, so the first thread gets 1; it appears only in the
				// names of the threads it starts.
				SecondaryLogoutThread slt = new SecondaryLogoutThread(milanio, _secondaryIOs.size() + 1);
				addSecondaryLogoutThread(slt);
				//queue it so it is taken below as the next available secondary IO
				putBackgroundIO(milanio);
			}
			milanio = _secondaryQue.take();
			milanio.addRunnable(runnable);
			return milanio;
		} else {
			throw new RuntimeException("Background IO only exists on Original IO!");
		}

	}

	/**
	 * Must be called on the original instance with the copy it lent out, otherwise later
	 * getBackgroundIO calls block forever.
	 */
	public void putBackgroundIO(MilanIO milanio) throws InterruptedException {
		_secondaryQue.put(milanio);
	}

	private MilanIO createAdditionalMilanIO() {
		return new MilanIO(this);
	}

	/**
	 * A new password goes to the file manager too, so the offline file is kept under it.
	 */
	@Override
	public void setUserPass(String user, String password) {
		super.setUserPass(user, password);
		if (_fileManager != null) {
			_fileManager.setPassword(password);
		}
	}

	/**
	 * Stores the credentials on both this object and the file manager before probing the server. A
	 * lockout shows a dialog and leaves canComm false. Bad credentials are rethrown, carrying
	 * _canComm when it is nonzero. Any other probe failure is printed and treated as unreachable.
	 */
	public Session getSession(String username, String password, IncrementingProgressMonitor pm) throws Exception {
		_user = username;
		_password = password;

		Session session = null;
		if (_fileManager != null) {
			_fileManager.setUserName(_user);
			_fileManager.setPassword(_password);
		}

		boolean canComm = false;
		try {
			canComm = canComm();
		} catch (LockoutException l) {
			MsgDlg.showError(null,
							 "Your account has been locked due\ntoo many failed login attempts.\nPlease contact your admininstrator.");
		} catch (BadUserNamePasswordException u) {
			if (_canComm == 0) {
				throw new BadUserNamePasswordException();
			} else {
				throw new BadUserNamePasswordException(_canComm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!isOnline() && canComm) {
			//the server is reachable, so switch to online mode
			setOnline();
		}

		if (_fileManager == null) {
			//net but no offline fall back
			if (!isOnline()) {
				throw new Exception("Unable to contact server.");
			} else {
				if (canComm) {
					session = getSession(pm);
				} else {
					// logOut also clears _online, so session stays null and the exception below is
					// thrown.
					logOut();
				}

				if (session == null) {
					throw new Exception("There was a problem trying to contact the server.");
				}
			}
		} else {//online with fallback or no net with fall back

			// The file is read before the online decision, so Relation is initialized from it even
			// if a server session replaces it below.
			session = _fileManager.loadFile();
			if (session != null) {
				Relation.initialize(session.getRelations());
			}
			String quest = "You are currently working offline. If you go online then you will\n"
						   + "need to select \"Go Offline\" to go offline again. Do you want to go\n"
						   + "online and upload any progress notes you entered while offline? ";
			if (isOnline() && canComm) {
				//offline and comming on, upload marked file
				if (!(session != null && session.isOnline() == false && _fileManager.isOffline())) {
					//online but session marked online or file marked online or both
					if (session != null && session.isOnline()) {
						System.out.println("Switching to online mode, session marked as online");
					} else if (!_fileManager.isOffline()) {
						System.out.println("Switching to online mode, FileManager is marked as online");
					}
					session = getSession(pm);
				} else {
					//file was marked offline, switch to online mode, and update file
					if (JOptionPane.showConfirmDialog(null, quest, "Go online?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						if (session != null) {
							//force online mode to true
							setOnline();
							session.setOnline();
							putSession(session);
							if (!_fileManager.markOnline()) {
								throw new Exception("Error updating datafile as online!");
							}
							System.out.println("Marked file online");
						}
						// Fills the dialog's user fields from the session so the bug report below
						// identifies who uploaded.
						MsgDlg.USERORG = session.getUser().getClient().toString();
						MsgDlg.USERNAME = session.getUser().getLogin();
						MsgDlg.USEREMAIL = session.getUser().getEmail();
						MsgDlg.USERPHONE = session.getUser().getPhone();
						MsgDlg.reportBug("Offline Milan notes have been uploaded!");
						logOut();
						MsgDlg.showInfo(null,
										"Your progress notes have been uploaded to\nthe server and you have been logged out.",
										"Progress notes Uploaded");
						//force complete app close
						System.exit(0);
					} else {
						// If the user declines, this logs out and keeps the offline session loaded
						// from the file.
						logOut();
					}
				}

			} else {
				// A _canComm of -10 or lower ends the application without a message.
				if (_canComm <= -10) {
					System.exit(0);
				} else if (!_fileManager.isOffline()) {//no offline data
					throw new Exception("UNABLE to contact server AND no offline data found!\nPlease Check your internet connection and firewall settings!");
				} else {//we are offline
				}
			}
			// Covers a file that failed to load, including the offline and declined paths.
			if (session == null) {
				throw new Exception("Unable to load data file. Bad password?");
			}

		}

		return session;
	}

	/**
	 * Requires a file manager; a copy or an online-only instance has none.
	 */
	public void setOfflineEscrowKey(String psw) {
		_fileManager.setEscrowKey(psw);
	}

	/**
	 * Builds the session directly from the server connection, reporting progress through pm.
	 */
	public Session getSession(IncrementingProgressMonitor pm) throws Exception {
		return new Session(_comm, pm);
	}

	/**
	 * An online session sends its charts; an offline one is saved to the file on a lower-priority
	 * thread while the modal progress dialog blocks the caller. Always returns true.
	 */
	public boolean putSession(final Session session, Frame frame) throws Exception {
		if (session.isOnline()) {
			session.sendCharts(this);
		} else if (_fileManager != null) {
			// The maximum is the chart count, but the bar is set to indeterminate right after.
			final int max = session.getCharts().size();
			final Session threadSession = session;
			final ModalProgress progress = new ModalProgress("Exiting", "Saving charts...", "Please wait", 1, max, 1);
			progress.setIndeterminate(true);
			progress.pack();
			Thread chartFileUpThread = new Thread() {
				@Override
				public void run() {
					try {
						_fileManager.saveFile(threadSession, progress);
					} catch (Exception e) {
						MsgDlg.showException(null, e);
					}
				}
			};
			// Drops one priority step only while above MIN_PRIORITY, since setPriority rejects
			// values below it.
			int p = chartFileUpThread.getPriority();
			if (p > Thread.MIN_PRIORITY) {
				chartFileUpThread.setPriority(p - 1);
			}
			chartFileUpThread.start();
			progress.setVisible(true);
		}
		return true;
	}

	public boolean isOnline() {
		return _online;
	}

	public void setOnline() {
		_online = true;
	}

	/**
	 * The default logout also shuts down the background copy; the copy itself is logged out with
	 * false.
	 */
	@Override
	public void logOut() throws Exception {
		logOut(true);
	}

	public void logOut(boolean closeSecondary) throws Exception {
		super.logOut();
		_online = false;
		if (closeSecondary) {
			closeDownSecondary();
		}
	}

	/**
	 * Taking the copy from the queue blocks until any borrower has returned it, so no background
	 * caller is still using it. The maximum starts at 7 plus the thread count and then grows by
	 * the queued Runnables. Example: one thread with 3 Runnables gives a maximum of 8, then 11.
	 * Progress reaches 4 before the loop, 5 when the thread starts, 8 after its Runnables, and 9
	 * at the end.
	 */
	public void closeDownSecondary() {
		if (_secondaryIOs != null && _secondaryIOs.size() > 0) {
			int prog = 0;
			int maxSecondaryActions = 7 + _secondaryIOs.size();
			ProgressMonitor pm = null;
			pm = new ProgressMonitor(null, "Waiting for background operations to finish",
									 "", 0, maxSecondaryActions);
			pm.setMillisToDecideToPopup(250);
			pm.setMillisToPopup(500);
			int count = 0;
			//obtaining resources to close down
			//done this way to ensure all threads that
			//put milanio's onto the queue are finished

			prog = 0;
			pm.setProgress(prog);
			pm.setNote("Obtaining Background Operation Access");
			//taking from the queue waits until all other threads using it are done
			//and we gain access, this way we can atomically update the maximum progress
			pm.setProgress(++prog);
			MilanIO MilanIO = null;
			pm.setProgress(++prog);
			try {
				MilanIO = _secondaryQue.take();
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			pm.setProgress(++prog);
			pm.setNote("Recacluating remaining operations");
			//recalculate max progress
			pm.setMaximum(maxSecondaryActions + MilanIO._outstandingLogoutActions.size());
			pm.setProgress(++prog);
			pm.setNote("Waiting on background operations");
			SecondaryLogoutThread slt = null;
			// Each thread is started here and joined before the next one starts. Its progress
			// count is handed to it and read back, so the bar keeps advancing.
			while (_secondaryIOs.size() > 0) {
				slt = _secondaryIOs.remove(0);
				pm.setProgress(++prog);
				slt.setProgress(pm, prog);
				slt.start();
				boolean joined = false;
				// Retries join after an interrupt until the thread has really ended.
				while (!joined) {
					if (slt.isAlive()) {
						try {
							slt.join();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					} else {
						joined = true;
					}
				}
				prog = slt.getProgress();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			pm.setProgress(++prog);
			pm.setNote("Logging out background operation system");
			_secondaryIOs.clear();
			try {
				// Passing false logs the copy out without trying to close secondaries it doesn't
				// have.
				MilanIO.logOut(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			pm.close();
		}
	}

	/**
	 * This and the transaction methods below refuse to touch _comm unless online, throwing with a
	 * user-facing message instead.
	 */
	public void runQuery(Query q, boolean doReduce) throws Exception {
		if (isOnline()) {
			q.send(_comm, doReduce);
		} else {
			throw new Exception("You must be online to run a report.");
		}
	}

	public void checkEligibility(List patientList) throws Exception {
		if (isOnline()) {
			EligibilityTransaction.get(patientList, _comm);
		} else {
			throw new Exception("You must be online to check eligibility.");
		}
	}

	public void unpostPayroll(List chargeList, Component parent) throws Exception {
		if (isOnline()) {
			UnpostPayrollTransaction.get(chargeList, parent, _comm);
		} else {
			throw new Exception("You must be online to unpost payroll.");
		}
	}

	public void repostPayroll2(List chargeList, Component parent) throws Exception {
		if (isOnline()) {
			RepostPayrollTransaction2.get(chargeList, parent, _comm);
		} else {
			throw new Exception("You must be online to repost payroll.");
		}
	}

	public void unpostPayroll2(List chargeList, Component parent) throws Exception {
		if (isOnline()) {
			UnpostPayrollTransaction2.get(chargeList, parent, _comm);
		} else {
			throw new Exception("You must be online to unpost payroll.");
		}
	}

	public boolean putSession(Session session) throws Exception {
		return putSession(session, null);
	}

	/**
	 * putSession otherwise returns true, so false here means it threw.
	 */
	public boolean putSessionQuiet(Session session) {
		boolean success = false;
		try {
			success = putSession(session);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Drains one copy's Runnable queue at logout. Each Runnable runs in its own thread, one at a
	 * time, and is joined before the next is taken. Every step advances the shared progress
	 * monitor by one.
	 */
	private class SecondaryLogoutThread extends Thread {
		private MilanIO _milanlogout;
		private int _id;
		private ProgressMonitor _pm;
		private int _progress;

		public SecondaryLogoutThread(MilanIO milanio, int id) {
			try {
				// Runs one step below the creating thread; an invalid priority is ignored and the
				// default is kept.
				setPriority(Thread.currentThread().getPriority() - 1);
			} catch (Exception e) {
			}
			_milanlogout = milanio;
			_id = id;
		}

		protected void setProgress(ProgressMonitor pm, int progress) {
			_pm = pm;
			_progress = progress;
		}

		protected int getProgress() {
			return _progress;
		}

		public void run() {
			int runnableCount = 0;
			// Checks for a queued Runnable before each take, so the loop ends once the queue is
			// drained.
			while (_milanlogout._outstandingLogoutActions.size() > 0) {
				Runnable r = null;
				try {
					r = _milanlogout._outstandingLogoutActions.take();
					runnableCount++;
					Thread t = new Thread(r);
					try {
						t.setPriority(getPriority() - 1);
					} catch (Exception e) {
					}
					t.setName("MilanIO_backgroundlogout_ioid_" + _id + "_r_" + runnableCount);
					t.start();
					boolean joined = false;
					while (!joined) {
						if (t.isAlive()) {
							try {
								t.join();
							} catch (InterruptedException e) {
								System.err.println("Interrupted background logout run runnable: " + t.getName());
								e.printStackTrace();
							}
						} else {
							joined = true;
						}
					}
				} catch (InterruptedException e1) {
					System.err.println("Interrupted background logout take runnable: " + _id);
					e1.printStackTrace();
				}
				yield();
				if (_pm != null) {
					_pm.setProgress(++_progress);
				}
			}
		}
	}

}
