/*
 * Modal dialog that lets a user choose which facility types with IDs 1 to 99 are allowed settings
 * for their client, and set each one's effective and expiry dates. The selectable list is built
 * from the session's facility types and preselected with the client's non-deleted settings. Edit
 * loads the selected entry's dates into the editors, and Save writes them back into the list. OK
 * sends new and removed settings to the server before replacing the session's list. The list
 * widget, text field and date editors are static, so every instance shares them and each opening
 * reassigns or reuses them.
 */
package dvns.milan.editors;

import dvns.data.LinkItem;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.components.MultiLook;
import dvns.milan.data.ClientSetting;
import dvns.milan.data.Lookup;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.joda.time.LocalDate;

public class ClientSettingDialog extends JDialog
{
	/**
	 * Reassigned by each init; being static, it refers only to the list of the most recently built
	 * dialog.
	 */
	public static MultiLook _settings;
	public static JTextField settingField = UIUtils.createTextField(20);
	
	/**
	 * Static and final: one pair of editors is reused across dialogs and keeps whatever dates and
	 * enabled state its last use left.
	 */
	static final DateTimeEditor _effective = new DateTimeEditor(true, "Effective");
	static final DateTimeEditor _expires = new DateTimeEditor(true, "Expires");
	
	private Session _session;
	private MilanIO _io;
		
	/**
	 * Working copy that apply and save rebuild from the list's current selection.
	 */
	private List<ClientSetting> csList = new ArrayList();
	
	private ClientSettingDialog(Dialog parent, Session session, MilanIO io)
	{
		super(parent, "Edit Allowed Settings", true);
		init(session, io);
	}
	
	private ClientSettingDialog(Frame parent, Session session, MilanIO io)
	{
		super(parent, "Edit Allowed Settings", true);
		init(session, io);
	}
	
	/**
	 * Reads _session rather than the parameter, so it must run after init has set _session. Only
	 * types with IDs from 1 to 99 inclusive qualify, e.g. IDs 0, 5 and 120 give one entry for 5.
	 * Each entry starts with fixed earliest and latest dates and is not deleted.
	 */
	public MultiLook multiList(Session session)
	{
		// Initial capacity is only a hint. It is the number of facility types.
		List<ClientSetting> fti = new ArrayList<ClientSetting>(_session.getFacilityTypes().size());
		for (Lookup lk : _session.getFacilityTypes())
		{
			if (lk.getId() >= 1 && lk.getId() <= 99)
				fti.add(new ClientSetting(_session.getUser().getClient(),lk.getId(),lk.toString(),new LocalDate(1900,1,1),new LocalDate(9999,12,31), false));
		}
		
		return new MultiLook(null, 0, (List)fti);
	}
	
	/**
	 * The fields are assigned before multiList, which reads _session. The list's up and down items
	 * are disabled, and the list starts with the client's non-deleted settings selected.
	 */
	private void init(Session session, MilanIO io)
	{
		_io = io;
		_session = session;
		_settings = multiList(_session);
		_settings._upItem.setEnabled(false);
		_settings._dwnItem.setEnabled(false);
		_settings.setSelected(validSettings(_session.getClientSettings()));
		
		JPanel centerPanel = new JPanel();
		JPanel lowerPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		
		centerPanel.setBorder(new TitledBorder("Setting Information"));
		centerPanel.add(new JLabel("Setting List"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, 0));
		centerPanel.add(_settings, new GBC(1, 0, 6, 6, 6, 6, GBC.WEST, 1));
		centerPanel.add(new JLabel("Effective"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, 0));
		centerPanel.add(_effective, new GBC(1, 1, 6, 6, 6, 6, GBC.WEST, 1));
		centerPanel.add(new JLabel("Expires"), new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, 0));
		centerPanel.add(_expires, new GBC(3, 1, 6, 6, 6, 6, GBC.WEST, 1));
		centerPanel.add(lowerPanel, new GBC(0, 3, 6, 6, 6, 6, GBC.WEST, 1));
		
		settingField.setEnabled(false);
		_effective.setEnabled(false);
		_expires.setEnabled(false);
			
		// Users without ADMIN, or with NERF, are labelled read-only: the cancel button reads
		// "Close". The other buttons are added but disabled.
		boolean nerfed = session.hasPerm(Perm.NERF) || !session.hasPerm(Perm.ADMIN);
		
		// A click shows the clicked entry's dates but disables the editors, so choosing another
		// entry leaves edit mode until Edit is pressed again.
		_settings._list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 1 || MouseEvent.BUTTON1 == e.getButton())
				{
					_effective.setEnabled(false);
					_expires.setEnabled(false);

					_effective.setLocalDate(((LinkItem)((JList)(e.getSource())).getSelectedValue()).getEffective());
					_expires.setLocalDate(((LinkItem)((JList)(e.getSource())).getSelectedValue()).getExpires());
				}
			}
		});
		
		JButton saveBtn = new JButton(new AbstractAction("Save")
		{
			public void actionPerformed(ActionEvent ae)
			{
				save();
			}				
		});  
		
		JButton editBtn = new JButton(new AbstractAction("Edit")
		{
			public void actionPerformed(ActionEvent ae)
			{
				edit();
			}				
		}); 
		
		JButton okBtn = new JButton(new AbstractAction("OK")
		{
			public void actionPerformed(ActionEvent ae)
			{
				apply();
			}
				
		});
		
		JButton cancelBtn = new JButton(new AbstractAction(nerfed ? "Close" : "Cancel")
		{
			public void actionPerformed(ActionEvent ae)
			{
				dispose();
			}
				});
		cancelBtn.setMnemonic(KeyEvent.VK_C);
		editBtn.setEnabled(!nerfed);
		saveBtn.setEnabled(!nerfed);
		okBtn.setEnabled(!nerfed);
		
		buttonPanel.add(okBtn);
		lowerPanel.add(editBtn);
		lowerPanel.add(saveBtn);
		buttonPanel.add(cancelBtn);
		
		Container content = getContentPane();
		content.setLayout(new GridBagLayout());
		content.add(centerPanel, new GBC(0, 0, 1, 1, 1, 0, GBC.WEST, 1));
		content.add(buttonPanel, new GBC(0, 1, 1, 1, 1, 0, GBC.WEST, 1));
	}
	
	/**
	 * Selected items that contains reports as absent from the session's list are sent one by one.
	 * Each entry in the list's deletions is then sent with its deleted flag set. A failed send
	 * shows an error and returns with the dialog still open, and sends made before it are not
	 * undone.
	 */
	private void apply()
	{
		csList.clear();
		for (LinkItem csItem : _settings.getSelected())
			csList.add(new ClientSetting(_session.getUser().getClient(), 
					csItem.getId(), 
					csItem.toString(),
					csItem.getEffective(),
					csItem.getExpires(),
					false));
		
		for (ClientSetting csItem : csList)
		{
			if (!_session.getClientSettings().contains(csItem))
			{
				try 
				{
					csItem.send(_io.getComm());
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					MsgDlg.showError(this, "Error saving settings.");
					return;
				}
			}
		}
		
		if (_settings.getDeletes().size() != 0)
		{
			for (LinkItem csItem : _settings.getDeletes())
			{
				ClientSetting setting = new ClientSetting(_session.getUser().getClient(), 
						csItem.getId(), 
						csItem.toString(),
						csItem.getEffective(),
						csItem.getExpires(),
						true);
				
				try 
				{
					setting.setDeleted(true);
					setting.send(_io.getComm());
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					MsgDlg.showError(this, "Error saving settings.");
					return;
				}
			}	
		}
		// The session gets the full selected list once every send above went through; a failed
		// send keeps the dialog open.
		_session.setClientSetting(csList);
		
		this.dispose();
	}
	
	/**
	 * Does nothing when no entry is selected; otherwise it enables the date editors and loads the
	 * entry's name and dates for Save to read.
	 */
	private void edit()
	{
		if (_settings.getSelectedItem() != null)
		{
			_effective.setEnabled(true);
			_expires.setEnabled(true);
				
			settingField.setText(_settings.getSelectedItem().getName());
			_effective.setLocalDate(_settings.getSelectedItem().getEffective());
			_expires.setLocalDate(_settings.getSelectedItem().getExpires());
		}
	}
	
	/**
	 * Drops deleted entries and copies the rest under the current user's client, so the
	 * preselection never shows a deleted setting.
	 */
	private List<ClientSetting> validSettings(List<ClientSetting> settings)
	{
		List<ClientSetting> settingsList = new ArrayList();
		for (ClientSetting setting : settings)
		{
			if (!setting.getDeleted())
				settingsList.add(new ClientSetting(_session.getUser().getClient(), 
					setting.getId(), 
					setting.toString(), 
					setting.getEffective(),
					setting.getExpires(),
					setting.getDeleted()));
		}
		return settingsList;
	}
	
	/**
	 * Without a selection nothing happens; any exception thrown while reading dates or rebuilding
	 * the list is only printed.
	 */
	private void save()
	{
		if (_settings.getSelectedItem() !=null)
		try
		{
		
			// When effective is later than expires, compareTo is positive. The user is warned and
			// the list is rebuilt from the unchanged selection, so the edited dates are dropped.
			if (_effective.getDate().compareTo(_expires.getDate()) > 0)
			{
				MsgDlg.showWarning(this, "Invalid Expires date","Invalid Dates");
				csList.clear();
				for (LinkItem csItem : _settings.getSelected())
					csList.add(new ClientSetting(_session.getUser().getClient(), 
							csItem.getId(), 
							csItem.toString(),
							csItem.getEffective(),
							csItem.getExpires(),
							false));
			}
			else
			{
				// The entry with the selected ID is replaced by one carrying the editors' dates;
				// all other entries are copied as they are.
				ClientSetting saveSetting = new ClientSetting(_session.getUser().getClient(), 
					_settings.getSelectedItem().getId(), 
					_settings.getSelectedItem().getName(), 
					_effective.getDate(),
					_expires.getDate(), true);
				
				csList.clear();
				for (LinkItem csItem : _settings.getSelected())
				{
					if (csItem.getId() != _settings.getSelectedItem().getId())
						csList.add(new ClientSetting(_session.getUser().getClient(), 
								csItem.getId(), 
								csItem.toString(),
								csItem.getEffective(),
								csItem.getExpires(),
								false));
					else
						csList.add(saveSetting);
				}
			}	
			// Either branch ends edit mode and writes csList back as the selection; nothing is
			// sent until OK.
			_effective.setEnabled(false);
			_expires.setEnabled(false);
			
			_settings.setSelected(csList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * A JComponent parent is resolved to its top-level window by recursion, a null parent takes
	 * the Frame constructor, and any other type throws. The dialog is modal, so setVisible blocks
	 * until the dialog is disposed.
	 */
	public static void showDialog(Component parent, Session session, MilanIO io)
	{
		ClientSettingDialog csd;
		
		if (parent instanceof Dialog)
			csd = new ClientSettingDialog((Dialog)parent, session, io);
		else 
		if (parent == null || parent instanceof Frame)
			csd = new ClientSettingDialog((Frame)parent, session, io);
		else if (parent instanceof JComponent)
		{
			showDialog(((JComponent)parent).getTopLevelAncestor(), session, io);
			return;
		}
		else
			throw new RuntimeException("Invalid parent component");
		
		csd.pack();
		UIUtils.center(csd);
		csd.setVisible(true);
	}

}
