/*
 * Shows one address in a titled grid of text fields, a city box and a state combo. Callers fill it
 * from an Address with setData, lock it with setEditableEnabled, test it with isEmpty and turn it
 * back into an Address with readScreen. The payor given at construction is never displayed, but it
 * goes into every Address that readScreen builds and into the guardian lookup. The View Map button
 * calls loadMap, which turns the first address line, city and selected state into a map query and
 * opens it in the system browser.
 */
package dvns.milan.editors;

import dvns.gui.LinkBox;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Address;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.State;
import dvns.util.GBC;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Panel for viewing and editing an address
 */
public class AddressPanel extends JPanel
{
   private JTextField            _name;
   private JTextField            _phone;
   private JTextField            _address1;
   private JTextField            _address2;
   private JTextField            _email;
   private LinkBox<String>       _city;
   private JTextField            _zip;
   private JButton               _map;
   private JComboBox             _state;
   private List<State>           _states;
   /**
    * Payor given to the constructor; it is copied into each Address from readScreen and used to
    * look up the guardian name.
    */
   private dvns.milan.data.Payor _payor;

   /**
    * The states list fixes the combo's contents and order, so the index-based default selection
    * below depends on that order. A list with 37 or fewer entries makes setSelectedIndex throw
    * IllegalArgumentException.
    */
   public AddressPanel(List<State> states, Payor p, Chart chart)  // Chart is used for the guardian label
   {
      _name = UIUtils.createTextField(13);
      _phone = UIUtils.createTextField(15);
      _address1 = UIUtils.createTextField(10);
      _address2 = UIUtils.createTextField(10);
      _email = UIUtils.createTextField(30);
      _city = new LinkBox<String>(Address.getCities(), true);
      _zip = UIUtils.createTextField(10);
      _states = states;
      _payor = p;
      _state = new JComboBox(_states.toArray());

      // Default state selection
      _state.setSelectedIndex(37);

      // The action only delegates to loadMap, so map behaviour lives in one method that callers
      // can also invoke directly.
      _map = new JButton(new AbstractAction("View Map")
      {
         public void actionPerformed(ActionEvent e)
         {
            loadMap();
         }
      });
      
      setLayout(new GridBagLayout());
      setBorder(new TitledBorder("Address"));
      
      // Guardian label
      String guardianLabel = "";
      // With no chart the label text is empty, so row 5 still holds a JLabel but shows nothing;
      // otherwise the chart supplies the guardian name for this panel's payor.
      if(chart == null)
    	  guardianLabel = "";
      else 
    	  guardianLabel = "Guardian name:  "+chart.getGuardianName(_payor);    	  
      
      
      // Labels sit in columns 0, 2 and 4 with zero weight, so only the fields stretch. Address
      // lines and email span columns 1 to 5, and the map button takes column 5 of the first row,
      // which leaves column 4 of that row empty.
      add(new JLabel("*NAME"),    new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,    GridBagConstraints.NONE));
      add(_name,                  new GBC(1, 0, 1, 1, 0.25, 0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL));
      add(new JLabel("Phone"),    new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,    GridBagConstraints.NONE));
      add(_phone,                 new GBC(3, 0, 1, 1, 0.25, 0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL));            
      add(_map,                   new GBC(5,0,1,1,1,0,GridBagConstraints.EAST,           GridBagConstraints.HORIZONTAL));
      add(new JLabel("*ADDRESS"), new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,    GridBagConstraints.NONE));
      add(_address1,              new GBC(1, 1, 5, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL));
      add(_address2,              new GBC(1, 2, 5, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL));
      add(new JLabel("*CITY"),    new GBC(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,    GridBagConstraints.NONE));
      add(_city,                  new GBC(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL));
      add(new JLabel("*STATE"),   new GBC(2, 3, 1, 1, 0, 0, GridBagConstraints.WEST,    GridBagConstraints.NONE));
      add(_state,                 new GBC(3, 3, 1, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL));
      add(new JLabel("*ZIP CODE"),new GBC(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST,    GridBagConstraints.NONE));
      add(_zip,                   new GBC(5,3,1,1,1,0,GridBagConstraints.WEST,           GridBagConstraints.HORIZONTAL));
      add(new JLabel("Email"),    new GBC(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,    GridBagConstraints.NONE));
      add(_email,                 new GBC(1, 4, 5, 1, 1, 0, GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL));    
      add(new JLabel(guardianLabel),      new GBC(0, 5, 3, 1, 1, 0, GridBagConstraints.WEST,    GridBagConstraints.NONE));
      
   }

   /**
    * Enables or disables the address widgets
    * 
    * @param b True to enable
    */
   public void setEditableEnabled(boolean b)
   {
      // Text fields use setEditable so their text stays readable and selectable. The city box and
      // state combo are disabled instead, since setEditable on a combo controls typing a value
      // rather than choosing one.
      _name.setEditable(b);
      _phone.setEditable(b);
      _address1.setEditable(b);
      _address2.setEditable(b);
      _city.setEnabled(b);
      _state.setEnabled(b);
      _zip.setEditable(b);
      _email.setEditable(b);      
   }

   /**
    * Overrides Component.setName, so any code that names this panel through setName writes the
    * text into the name field instead.
    */
   public void setName(String name)
   {
      _name.setText(name);
   }

   /**
    * Sets the information displayed by this panel
    * 
    * @param address Address to display, or null to clear the panel
    */
   public void setData(Address address)
   {
      // A null address blanks every text widget and puts the state back to the same default index
      // the constructor uses.
      if (address == null)
      {
         _address1.setText("");
         _address2.setText("");
         _city.setText("");
         _state.setSelectedIndex(37);
         _zip.setText("");
         _phone.setText("");
         _name.setText("");
         _email.setText("");
      }
      else
      {
         _address1.setText(address.getAddr1());
         _address2.setText(address.getAddr2());
         _city.setText(address.getCity());
         // setSelectedItem matches by equals against the states list; a state not in the list
         // leaves the previous selection in place.
         _state.setSelectedItem(address.getState());
         _zip.setText(address.getZip());
         _phone.setText(address.getPhone());
         _name.setText(address.getName());
         _email.setText(address.getEmail());
         
         // validate yields a message or null. The warning appears only when that message contains
         // the city text just loaded, so a blank city matches any non-null message.
         String validateResult = (String) address.validate();

         if (validateResult != null && validateResult.toString().contains(_city.getText()))
         {
            MsgDlg.showWarning(this,
                  "This patient has an invalid city name.  Please choose a valid city on the \n draft treatment plan Residence tab or contact your admin for assistance.");
         }
      }
   }

   /**
    * Returns true if the contents of the address widgets are equivalent to an
    * empty address
    */
   public boolean isEmpty(String name)
   {
      // The name must equal the given default rather than be blank, so a panel holding only a
      // preset name can still count as empty; every other text field must be blank.
      if (!_name.getText().equals(name)) return false;

      if (_phone.getText().length() > 0) return false;

      if (_address1.getText().length() > 0) return false;

      if (_address2.getText().length() > 0) return false;

      if (_city.getText().length() > 0) return false;

      if (_state.getName() != null && _state.getName().length() > 0) return false;

      // Any selected state makes the panel non-empty, and that includes the default selected by
      // the constructor and by setData(null).
      if (_state.getSelectedItem() != null) return false;

      if (_zip.getText().length() > 0) return false;

      if (_email.getText().length() > 0) return false;
      
      return true;
   }


   public void loadMap()
   {
    
      
      // Without desktop support the method returns silently; the same happens when browsing is
      // unsupported once the city check passes.
      if (Desktop.isDesktopSupported())
   {
      Desktop desktop = Desktop.getDesktop();

      // Only the city is required; the address line and the state may be empty.
      if (_city.getText().isEmpty())
      {
         MsgDlg.showError(this, "Incomplete address; please provide a city.");
         return;
      }
      else {
         if (desktop.isSupported(Desktop.Action.BROWSE))
         {
            // With no state selected, the state part of the map query is left empty.
            State state = (State)_state.getSelectedItem();
            // Each whitespace character becomes a plus. For example, "12 Oak St" and city "Red
            // Hill" with no state selected give the location "12+Oak+St,Red+Hill,".
            String addr1 = _address1.getText().replaceAll("\\s", "\\+"); 
            String city = _city.getText().replaceAll("\\s", "\\+");
            String stateVal = state == null ? "" : state.getName().replaceAll("\\s", "\\+");;
            String location = addr1 +"," + city + "," +stateVal;
            try {
                               
               final String DELIMETER = "&amp;"; 
               // The same location string goes into both the q and hnear parameters, joined by the
               // delimiter above.
               String apiStr = "http://maps.google.com/maps?q="+ location + DELIMETER + "hnear" +"="+ location; 
  
               // URI.create throws IllegalArgumentException for characters not legal in a URI,
               // such as a quote left in the text. That error and any browse failure reach the
               // catch below and show the same message.
               Desktop.getDesktop().browse(URI.create(apiStr));
            }catch (Exception e){
                       MsgDlg.showError(this, "Failed to load browser for map display.");
                  }
               }
            }
         }
      
   
   }
   /**
    * Reads the current state of the address widgets as an Address
    */
   public Address readScreen(Address.AddrType t)
   {
      // Builds a new Address from the current widget values on each call; the AddrType argument is
      // only passed through.
      return new Address(_address1.getText(), _address2.getText(), _city.getText(), (State) _state.getSelectedItem(), _zip.getText(), _phone.getText(), _name.getText(), t, _payor, _email.getText());
   }

}
