package dvns.milan.io;

import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.milan.data.User;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

public class UsersTransaction extends Transaction {

    public static List<List<User>> get(Session ses, HTTPComm comm) throws Exception {
        List<List<User>> ret = new ArrayList<List<User>>();
        List<User> e = new ArrayList<User>();
        List<User> o = new ArrayList<User>();
        Transaction.log("Milan_GetUsers", 1);
        comm.getOutput("Milan_GetUsers", 1);
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);
        List<State> states = ses.getStates();
        State state = null;
        int id;
        while ((id = in.readInt()) != 0) {
            int client = in.readInt();
            User.MainRole mainrole = User.MainRole.values()[in.readInt()];
            User.Access role = User.Access.values()[in.readInt()];
            User.Theme theme = User.Theme.values()[in.readInt()];
            boolean locked = in.readInt() > 0;
            boolean layout3 = in.readInt() > 0;
            boolean editor = in.readInt() > 0;
            String firstname = in.readUTF();
            String lastname = in.readUTF();
            String address1 = in.readUTF();
            String address2 = in.readUTF();
            String city = in.readUTF();
            String zip = in.readUTF();
            String phone = in.readUTF();
            String cellphone = in.readUTF();
            String email = in.readUTF();
            String statecode = in.readUTF();
            String username = in.readUTF();
            String password = in.readUTF();
            LocalDate expireson = DateUtils.UTF2LocalDate(in.readUTF());
            LocalDate lastlogin = DateUtils.UTF2LocalDate(in.readUTF());
            state = null;
            for (State s : states) {
                if (s.getCode().equals(statecode)) {
                    state = s;
                }
            }
            e.add(new User(id, state, firstname, lastname,
                    address1, address2, city, zip, "", phone, cellphone, email, username, password,
                    expireson, lastlogin, mainrole, role, theme, locked, layout3, editor, ses.getUser().getClient(), false, false));
        }
        Collections.sort(e, new IdUtils.OrderById());
        ret.add(e);
        while ((id = in.readInt()) != 0) {
            String firstname = in.readUTF();
            String lastname = in.readUTF();
            String password = in.readUTF();
            o.add(new User(id, firstname, "", lastname, "", "", password));
        }
        Collections.sort(o, new IdUtils.OrderById());
        ret.add(Collections.unmodifiableList(o));
        return ret;
    }
}
