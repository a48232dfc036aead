/*
 * Supplies the menu actions that change the status of the claim items a Source currently yields,
 * plus one action that views an item. setEnabled enables an action by checking every item against
 * the subclass's table of claim statuses and permissions. When an action fires, actionPerformed
 * runs the subclass's perform. Most subclasses collect one PerformItem per item (often through a
 * dialog) and send them all in a single ClaimItem.perform call. They then set each sent item's
 * local status, notify the item, and finally notify the Source. getOps builds the full set of
 * actions in display order.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.milan.data.Claim;
import dvns.milan.data.Claim.ClaimStatus;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.ClaimItem.PerformAction;
import dvns.milan.data.ClaimItem.PerformItem;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.milan.reports.ServiceIO;
import dvns.util.HTTPComm;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class ClaimItemOp extends AbstractAction
{
	/**
	 * Pairs a claim status with the permissions that allow an action on items in that status;
	 * holding any one of the permissions is enough.
	 */
	protected static class ValidStatus
	{
		public Claim.ClaimStatus _cStatus;
		public Session.Perm[] _perms;

		public ValidStatus(Claim.ClaimStatus cStatus, Session.Perm[] perms)
		{
			_cStatus = cStatus;
			_perms = perms;
		}
		
		/**
		 * Two entries are equal only if they hold the same status and the very same permission
		 * array object, not merely arrays with equal contents.
		 */
		public boolean equals(Object ovs)
		{
			return _cStatus == ((ValidStatus)ovs)._cStatus
				&& _perms == ((ValidStatus)ovs)._perms;
		}
	}

	/**
	 * One claim item as an action sees it: the ID and status are read for enabling and requests,
	 * getClaimItem loads the full item, and rebilled and changed are callbacks fired after a
	 * request returns.
	 */
	public static interface ClaimItemInfo
	{
		public int getClaimItemID();
		public Claim.ClaimStatus getClaimStatus();
		public ClaimItem getClaimItem() throws Exception;

		public void rebilled(ClaimItem claim) throws Exception;
		public void changed(ClaimItem claim);
	}

	/**
	 * The current selection: iterating it yields the items an action works on. It also supplies
	 * the session, I/O, connection and parent window the actions need, and changed is called once
	 * at the end of an action.
	 */
	public static interface Source extends Iterable<ClaimItemInfo>
	{
		public Iterator<ClaimItemInfo> iterator();

		public Session getSession();
		public ServiceIO getServiceIO();
		public HTTPComm getComm() throws Exception;
		public Component getParent();
		public void changed();
	}

	/**
	 * Read by getStatusEntry; subclasses that keep the inherited isEnabled must fill it in their
	 * constructor, or getStatusEntry throws NullPointerException.
	 */
	protected ValidStatus[] _validStatuses;
	protected Source _source;
	/**
	 * When true, the action is enabled only while exactly one item is selected.
	 */
	private boolean _singleSelection;

	ClaimItemOp(Source source)
	{
		this(source, false);
	}

	public ClaimItemOp(Source source, boolean singleSelection)
	{
		// The display name is the part of the binary class name after the first '$', e.g.
		// ClaimItemOp$Paid gives Paid, so a subclass must be a nested class or this index throws;
		// View then replaces the name.
		putValue(Action.NAME, getClass().getName().split("\\$")[1]);
		_source = source;
		_singleSelection = singleSelection;
	}
	
	public String toString()
	{
		return (String)getValue(Action.NAME);
	}

	/**
	 * Linear search returning the first entry whose status matches, or null if the status is not
	 * listed.
	 */
	protected ValidStatus getStatusEntry(Claim.ClaimStatus cStatus)
	{
		for (int i = 0; i < _validStatuses.length; ++i)
		{
			if (_validStatuses[i]._cStatus == cStatus)
				return _validStatuses[i];
		}
		return null;
	}

	/**
	 * An unlisted status disables the item first; then the NERF permission disables it whatever
	 * else the user holds; otherwise any single listed permission enables it.
	 */
	protected boolean isEnabled(Session session, ClaimItemInfo ciInfo)
	{
		ValidStatus vs = getStatusEntry(ciInfo.getClaimStatus());

		if (vs == null)
			return false;

        if (session.hasPerm(Perm.NERF))
            return false;
		
		for (int i = 0; i < vs._perms.length; ++i)
		{        
		    if (session.hasPerm(vs._perms[i]))
				return true;
		}

		return false;
	}

	/**
	 * Enabled only if the source yields at least one item and every item passes isEnabled; an
	 * empty source leaves it disabled. With single selection, two items disable it: the first
	 * passes and idx becomes 1, so the second hits idx > 0.
	 */
	public void setEnabled()
	{
		boolean enabled = false;
		int idx = 0;
		Session session = _source.getSession();

		for (ClaimItemInfo ciInfo : _source)
		{
			if (_singleSelection && idx > 0 || !isEnabled(session, ciInfo))
			{
				enabled = false;
				break;
			}
			++idx;
			enabled = true;
		}
		setEnabled(enabled);
	}

	/**
	 * Any exception from perform is shown to the user. The subclasses update local statuses only
	 * after ClaimItem.perform returns, so a failed request leaves every item's local status
	 * unchanged.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		try {
			perform();
		}
		catch (Exception e)
		{
			MsgDlg.showException(_source.getParent(), e);
		}
	}

	/**
	 * Default for subclasses that do not override perform.
	 */
	protected void perform() throws Exception
	{
		MsgDlg.showError(_source.getParent(), "Not implemented.");
	}

	/**
	 * The array order is the order in which the actions are offered.
	 */
	public static ClaimItemOp[] getOps(Source source)
	{
		return new ClaimItemOp[]
		{
			new View(source),
			new Paid(source),
			new Partial(source),
			new Denied(source),
			new Adjust(source),
			new UnAdjust(source),
			new Rebill(source),
			new Void(source)
		};
	}

	/**
	 * Opens the item dialog; with single selection and an isEnabled that ignores status and
	 * permissions, it is enabled whenever exactly one item is selected.
	 */
	static class View extends ClaimItemOp
	{
		View(Source source)
		{
			super(source, true);
			putValue(Action.NAME, "View Item");
		}

		protected boolean isEnabled(Session session, ClaimItemInfo ciInfo)
		{
			return true;
		}

		/**
		 * Calls changed afterwards whatever was done in the dialog, so the source can refresh.
		 */
		public void perform() throws Exception
		{
			for (ClaimItemInfo ci : _source)
			{
				ClaimItemDialog.show(_source.getParent(), _source.getSession(), _source.getServiceIO(), ci.getClaimItem());
			}

			_source.changed();
		}

	}	

	static class Paid extends ClaimItemOp
	{
		Paid(Source source)
		{
			super(source);
			_validStatuses = new ValidStatus[]{
				new ValidStatus(ClaimStatus.BILLED, new Perm[]{Perm.CLERK})
			};
		}

		public void perform() throws Exception
		{
			// The two lists stay in step: ciList holds, in the same order, the items whose
			// PerformItem went into piList.
			List<PerformItem> piList = new ArrayList();
			List<ClaimItemInfo> ciList = new ArrayList();

			for (ClaimItemInfo ciInfo : _source)
			{
				PerformItem pi = CIActionDialog.show(_source.getSession(), ciInfo.getClaimItem(), PerformAction.PAID);
				if (pi != null)
				{
					piList.add(pi);
					ciList.add(ciInfo);
				}
			}

			// Items whose dialog returned null are left out of the request and keep their
			// local status; the loop below sets only the sent items to FINAL.
			ClaimItem.perform(piList, _source.getParent(), _source.getComm());

			// Only the sent items are marked FINAL locally, and each one's changed callback
			// receives the updated item.
			for (ClaimItemInfo ciInfo : ciList)
			{
				ClaimItem claim = ciInfo.getClaimItem();
				claim.setStatus(ClaimStatus.FINAL);
				ciInfo.changed(claim);
			}


			_source.changed();
		}
	}

	/**
	 * Allowed from BILLED or USERWAIT for CLERK users; sent items end in USERWAIT.
	 */
	static class Partial extends ClaimItemOp
	{
		Partial(Source source)
		{
			super(source);
			_validStatuses = new ValidStatus[]{
				new ValidStatus(ClaimStatus.BILLED, new Perm[]{Perm.CLERK}),
				new ValidStatus(ClaimStatus.USERWAIT, new Perm[]{Perm.CLERK})
			};
		}

		public void perform() throws Exception
		{
			List<PerformItem> piList = new ArrayList();
			List<ClaimItemInfo> ciList = new ArrayList();

			for (ClaimItemInfo ciInfo : _source)
			{
				PerformItem pi = CIActionDialog.show(_source.getSession(), ciInfo.getClaimItem(), PerformAction.PARTIAL);
				if (pi != null)
				{
					piList.add(pi);
					ciList.add(ciInfo);
				}
			}

			ClaimItem.perform(piList, _source.getParent(), _source.getComm());

			for (ClaimItemInfo ciInfo : ciList)
			{
				ClaimItem claim = ciInfo.getClaimItem();
				claim.setStatus(ClaimStatus.USERWAIT);
				ciInfo.changed(claim);
			}


			_source.changed();
		}
	}

	/**
	 * Same flow as Paid, but each sent item is set to USERWAIT instead of FINAL.
	 */
	static class Denied extends ClaimItemOp
	{
		Denied(Source source)
		{
			super(source);
			_validStatuses = new ValidStatus[]{
				new ValidStatus(ClaimStatus.BILLED, new Perm[]{Perm.CLERK})
			};
		}

		public void perform() throws Exception
		{
			List<PerformItem> piList = new ArrayList();
			List<ClaimItemInfo> ciList = new ArrayList();

			for (ClaimItemInfo ciInfo : _source)
			{
				PerformItem pi = CIActionDialog.show(_source.getSession(), ciInfo.getClaimItem(), PerformAction.DENIED);
				if (pi != null)
				{
					piList.add(pi);
					ciList.add(ciInfo);
				}
			}

			ClaimItem.perform(piList, _source.getParent(), _source.getComm());

			for (ClaimItemInfo ciInfo : ciList)
			{
				ClaimItem claim = ciInfo.getClaimItem();
				claim.setStatus(ClaimStatus.USERWAIT);
				ciInfo.changed(claim);
			}


			_source.changed();
		}
	}

	/**
	 * Allowed only in USERWAIT for CLERK users; no dialog is shown.
	 */
	static class Rebill extends ClaimItemOp
	{
		Rebill(Source source)
		{
			super(source);
			_validStatuses = new ValidStatus[]{
				new ValidStatus(ClaimStatus.USERWAIT, new Perm[]{Perm.CLERK})
			};
		}

		public void perform() throws Exception
		{
			List<PerformItem> piList = new ArrayList();

			for (ClaimItemInfo ciInfo : _source)
			{
				// Every item is sent with an empty string and a zero amount, so the request covers
				// the whole selection.
				piList.add(new PerformItem(ciInfo.getClaimItemID(), PerformAction.REBILL, "", 0.0f));
			}

			ClaimItem.perform(piList, _source.getParent(), _source.getComm());

			// rebilled gets each item before its status changes to APPROVED; every item in the
			// source is updated, since all of them were sent.
			for (ClaimItemInfo ciInfo : _source)
			{
				ClaimItem claim = ciInfo.getClaimItem();
				ciInfo.rebilled(claim);
				claim.setStatus(ClaimStatus.APPROVED);
				ciInfo.changed(claim);
			}

			_source.changed();
		}
	}

	/**
	 * Allowed from USERWAIT for users with NOTEMOJOWO; sent items end in FINAL.
	 */
	static class Adjust extends ClaimItemOp
	{
		Adjust(Source source)
		{
			super(source);
			_validStatuses = new ValidStatus[]{
				new ValidStatus(ClaimStatus.USERWAIT, new Perm[]{Perm.NOTEMOJOWO})
			};
		}

		public void perform() throws Exception
		{
			List<PerformItem> piList = new ArrayList();
			List<ClaimItemInfo> ciList = new ArrayList();

			for (ClaimItemInfo ciInfo : _source)
			{
				PerformItem pi = CIActionDialog.show(_source.getSession(), ciInfo.getClaimItem(), PerformAction.ADJUST);
				if (pi != null)
				{
					piList.add(pi);
					ciList.add(ciInfo);
				}
			}

			ClaimItem.perform(piList, _source.getParent(), _source.getComm());

			for (ClaimItemInfo ciInfo : ciList)
			{
				ClaimItem claim = ciInfo.getClaimItem();
				claim.setStatus(ClaimStatus.FINAL);
				ciInfo.changed(claim);
			}

			_source.changed();
		}
	}

	/**
	 * Allowed from DEFUNCT, USERWAIT or FINAL with NOTEMOJOWO; sent items return to USERWAIT.
	 */
	static class UnAdjust extends ClaimItemOp
	{
		UnAdjust(Source source)
		{
			super(source);
			_validStatuses = new ValidStatus[]{
				new ValidStatus(ClaimStatus.DEFUNCT, new Perm[]{Perm.NOTEMOJOWO}),
				new ValidStatus(ClaimStatus.USERWAIT, new Perm[]{Perm.NOTEMOJOWO}),
				new ValidStatus(ClaimStatus.FINAL, new Perm[]{Perm.NOTEMOJOWO})
			};
		}

		public void perform() throws Exception
		{
			List<PerformItem> piList = new ArrayList();
			List<ClaimItemInfo> ciList = new ArrayList();

			for (ClaimItemInfo ciInfo : _source)
			{
				PerformItem pi = CIActionDialog.show(_source.getSession(), ciInfo.getClaimItem(), PerformAction.UNADJUST);
				if (pi != null)
				{
					piList.add(pi);
					ciList.add(ciInfo);
				}
			}

			ClaimItem.perform(piList, _source.getParent(), _source.getComm());

			for (ClaimItemInfo ciInfo : ciList)
			{
				ClaimItem claim = ciInfo.getClaimItem();
				claim.setStatus(ClaimStatus.USERWAIT);
				ciInfo.changed(claim);
			}

			_source.changed();
		}
	}

	/**
	 * Allowed from DEFUNCT or FINAL with NOTEMOJOWO; no dialog is shown.
	 */
	static class Void extends ClaimItemOp
	{
		Void(Source source)
		{
			super(source);
			_validStatuses = new ValidStatus[]{
				new ValidStatus(ClaimStatus.DEFUNCT, new Perm[]{Perm.NOTEMOJOWO}),
				new ValidStatus(ClaimStatus.FINAL, new Perm[]{Perm.NOTEMOJOWO})
			};
		}

		public void perform() throws Exception
		{
			List<PerformItem> piList = new ArrayList();

			for (ClaimItemInfo ciInfo : _source)
			{
				PerformItem pi = new ClaimItem.PerformItem(ciInfo.getClaimItemID(), PerformAction.VOID,"",0.0f);

                // these payors cannot be voided here; abort the whole operation
                if (ciInfo.getClaimItem().getPayor().getId() == 164 ||
                    ciInfo.getClaimItem().getPayor().getId() == 176 ||
                    ciInfo.getClaimItem().getPayor().getId() == 182)
                {
                    MsgDlg.showError(null, "Medicare claims can only be edited or canceled by calling the claims correction line at:1-855-252-8782\nor by registering for Novatisphere http://www.novitas-solutions.com/");
                    // Returning here sends nothing, even for items already added to piList, and
                    // leaves every local status and the source untouched.
                    return;
                }

				if (pi != null)
					piList.add(pi);
			}

			ClaimItem.perform(piList, _source.getParent(), _source.getComm());

			// All items are marked DEFUNCT locally, matching the loop above that added one VOID
			// entry per item.
			for (ClaimItemInfo ciInfo : _source)
			{
				ClaimItem claim = ciInfo.getClaimItem();
				claim.setStatus(ClaimStatus.DEFUNCT);
				ciInfo.changed(claim);
			}

			_source.changed();
		}
	}
}
