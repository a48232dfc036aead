/*
 * Fetches the user lists from one "Milan_GetUsers" reply and returns them as two lists. The first
 * list holds full User records, each with its state resolved from the session's states by code.
 * The second holds brief users with only id, names and login. Each section ends with a zero id.
 * Each list is ordered with IdUtils.OrderById, and only the second list is wrapped as
 * unmodifiable.
 */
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
            // These three enums are decoded by ordinal, so the server's numbering must match the
            // enum declaration order. A value outside the range throws
            // ArrayIndexOutOfBoundsException.
            User.MainRole mainrole = User.MainRole.values()[in.readInt()];
            User.Access access = User.Access.values()[in.readInt()];
            User.Theme theme = User.Theme.values()[in.readInt()];
            // A flag is true for any positive int and false for zero or a negative value.
            boolean threeDay = in.readInt() > 0;
            boolean tprFlag = in.readInt() > 0;
            boolean tablet = in.readInt() > 0;
            String fName = in.readUTF();
            String mName = in.readUTF();
            String lName = in.readUTF();
            String phone = in.readUTF();
            String email = in.readUTF();
            String login = in.readUTF();
            String addr1 = in.readUTF();
            String addr2 = in.readUTF();
            String city = in.readUTF();
            String statecode = in.readUTF();
            String zip = in.readUTF();
            String comments = in.readUTF();
            LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
            LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
            // The state is reset for every record, so a code with no match gives null instead of
            // the previous user's state.
            state = null;
            // The scan does not stop at the first hit, so if two states share a code the last one
            // wins.
            for (State s : states) {
                if (s.getCode().equals(statecode)) {
                    state = s;
                }
            }
            // The client passed here comes from the session's current user, and an empty string is
            // passed in the slot after login.
            e.add(new User(id, state, fName, mName,
                    lName, phone, email, login, "", addr1, addr2, city, zip, comments,
                    effective, expires, mainrole, access, theme, threeDay, tprFlag, tablet, ses.getUser().getClient(), false, false));
        }
        Collections.sort(e, new IdUtils.OrderById());
        ret.add(e);
        // The brief-user section starts right after the first section's zero terminator and uses
        // the same zero-id end marker.
        while ((id = in.readInt()) != 0) {
            String fName = in.readUTF();
            String lName = in.readUTF();
            String login = in.readUTF();
            o.add(new User(id, fName, "", lName, "", "", login));
        }
        Collections.sort(o, new IdUtils.OrderById());
        ret.add(Collections.unmodifiableList(o));
        return ret;
    }
}
