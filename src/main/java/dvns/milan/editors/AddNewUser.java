/*
 * Modal dialog that collects a new user's names, user name, phone and email, reformats the phone
 * field whenever it loses focus, and on OK validates the input, builds a User with id 0, writes a
 * name-and-phone summary into AddClientDialog._priContact and closes. show_user opens it and
 * passes the result back through the static field u.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.User;
import dvns.util.GBC;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class AddNewUser extends JDialog {

	public JTextField _fName = UIUtils.createTextField(10);
    public JTextField _mName = UIUtils.createTextField(10);
    public JTextField _lName = UIUtils.createTextField(10);
    public JTextField _phone = UIUtils.createTextField(10);
	public JTextField _email = UIUtils.createTextField(10);
	public JTextField _login = UIUtils.createTextField(10);
	/**
	 * Shared by every instance: the OK action writes it and show_user reads it once the modal
	 * dialog returns.
	 */
	public static User u;


	public AddNewUser() {
		// The owner is a new JDialog that is never shown, not an application window.
		super(new JDialog(), "New User");

		
		getContentPane().setLayout(new GridBagLayout());
		
		
		add(new JLabel("First Name"), new GBC(0,0,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		add( _fName, new GBC(1,0,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		add(new JLabel("Middle Name"), new GBC(2,0,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		add(_mName, new GBC(3,0,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		add(new JLabel("Last Name"), new GBC(0,1,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		add(_lName, new GBC(1,1,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		add(new JLabel("User Name"), new GBC(2,1,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		add(_login, new GBC(3,1,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		add(new JLabel("Phone"), new GBC(0,2,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		add(_phone, new GBC(1,2,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		add(new JLabel("email"), new GBC(2,2,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		add(_email, new GBC(3,2,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE));
		
		
		 _phone.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				String phone = _phone.getText();
				// The text must be seven digits, optionally preceded by a three-digit area code,
				// with brackets, dots, dashes or spaces as separators; groups 3 and 4 hold the
				// exchange and line digits.
				Matcher matcher = Pattern.compile(
						"([ ]?[(]?([1-9][0-9][0-9])[)-.]?[ ]?)?([1-9][0-9]{2})[-. ]?([0-9]{4})").matcher(phone);
						
						if (matcher.matches()) 
						{
							// No area code typed: 555-1234 becomes (405) 555-1234 with the fixed
							// 405 prefix.
							if (matcher.group(1) == null) 
							{
							 String newphone = "("+"405"+")" + " " +matcher.group(3) + "-"+matcher.group(4);
							 _phone.setText(newphone);
							 _phone.setBackground(Color.WHITE);
							} 
							else 
							{
								// With an area code, 212.555.1234 becomes (212) 555-1234.
								String newphone = ("("+matcher.group(2)+")"+" "+ matcher.group(3)+"-"+matcher.group(4));
								_phone.setText(newphone);
								_phone.setBackground(Color.WHITE);
							}
						}
							else
							{
								// Text that does not match, including an empty field, is cleared
								// and the field turns pink.
								_phone.setBackground(Color.PINK);
								_phone.setText("");
							}
						
				
			}
		});
	
		
		
		add(new JButton(new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The phone text is whatever the focus listener left, which may be blank if the
				// field never lost focus.
				if(Validatedata() == true )
				{
					u = new User(0, _fName.getText(), _mName.getText(), _lName.getText(), _phone.getText(), _email.getText(), 
						_login.getText());
					
					 AddClientDialog._priContact.setText("Name: "+u.getFName() +" "+ u.getLName() + ", " + "Phone:" + " "+ u.getPhone() );
					 dispose();
				}
			}
		}),new GBC(1,3,1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
		
		add(new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }),new GBC(2,3,1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.NONE));
		
}
	
	/**
	 * u is cleared before the dialog opens, so cancelling or closing the dialog returns null.
	 */
	public static User show_user() throws Exception {
		
		u = null;
		AddNewUser p = new AddNewUser();
				p.pack();
				UIUtils.center(p);
				// Because the dialog is application-modal, setVisible blocks until dispose, so u
				// is read only after OK or Cancel.
				p.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				p.setVisible(true);
				p.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				return u;
	}

			private Object Validation()
			{
				// Returns the first failing rule's message, checking first name, last name, user
				// name, then email, or null when all pass.
				if(_fName.getText().length()==0)
				{
					return "First Name may not be blank";
				}
				
				if(_lName.getText().length()==0)
				{
					return "Last Name may not be blank";
				}
				
				if(_login.getText().length()==0)
				{
					return "User Name may not be blank";
				}
				String email = _email.getText();
				Matcher matcher = Pattern.compile(
						".+[@].+[.]..+").matcher(email);
				if (!matcher.matches()) 	
				{
					return "email is invalid";
				}
				
				return null;
			}
			
			private boolean Validatedata()
			{	
				
				// On failure the message is shown in an error box and OK leaves the dialog open.
				if( Validation() != null )
				{
					MsgDlg.showError(this, Validation());
					return false;
				}
				return true;
			}
			
	
}
