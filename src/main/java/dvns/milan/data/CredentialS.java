/*
 * Rows of a report listing therapist credentials that expire before a chosen date. build pairs
 * each therapist visible to the user with matching credential ACL entries, and the rows sort by
 * expiry and then by therapist. The static column methods and getTableField describe a
 * three-column table of therapist, credential and expiry.
 */
package dvns.milan.data;

import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.IdUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Entry for the credential status report
 */
public class CredentialS
implements Serializable, TableObject, HasTherapist, Comparable<CredentialS>
{
    private Therapist  _therapist;
    private Lookup     _credential;
    private LocalDate  _expires;

    private CredentialS(Therapist therapist,
                        Lookup    credential,
                        LocalDate expires)
    {
        _therapist  = therapist;
        _credential = credential;
        _expires    = expires;
    }

    public Therapist getTherapist()
    {
        return(_therapist);
    }

    public String toString()
    {
        return(_therapist + ": " + _credential);
    }

    /**
     * An earlier expiry sorts first; ties are broken by the therapist's own ordering.
     */
    public int compareTo(CredentialS cs)
    {
        int rc = _expires.compareTo(cs._expires);

        if (rc != 0)
        {
            return(rc);
        }

        return(_therapist.compareTo(cs._therapist));
    }

    public static int getTableColumnCount()
    {
        return(3);
    }

    public static Class getTableColumnClass(int column)
    {
        switch (column)
        {
            case 0:
                return(String.class);

            case 1:
                return(String.class);

            case 2:
                return(RenderLocalDate.class);
        }

        // Unlike the name and width methods, which return a fallback, an unknown column throws
        // here.
        throw new RuntimeException("Invalid column");
    }

    public static String getTableColumnName(int column)
    {
        switch (column)
        {
            case 0:
                return("Therapist");

            case 1:
                return("Credential");

            case 2:
                return("Expires");
        }

        return("Invalid column");
    }

    public static int getTableColumnWidth(int column)
    {
        switch (column)
        {
            case 0:
            case 1:
                return(450);

            case 2:
                return(75);
        }

        return(-1);
    }

    public Object getTableField(int column)
    {
        switch (column)
        {
            case 0:
                return(_therapist.toString());

            case 1:
                return(_credential.toString());

            case 2:
                return(_expires);
        }

        return("Invalid column");
    }

    /**
     * Today's date chooses the therapists and checks access, while only enddate limits expiry. The
     * strict isBefore excludes credentials expiring on enddate itself and includes those that have
     * already expired.
     */
    public static List<CredentialS> build(Session session, LocalDate enddate)
    {
        List<CredentialS> rc = new ArrayList<CredentialS>();
        List<Lookup>      lc = session.getCredentials();
        LocalDate         nw = new LocalDate();

        for (Therapist therapist : session.getUserTherapists(nw))
        {
            for (ACL acl : session.getCredentialThera())
            {
                // Users with ALL access keep every therapist returned; others keep only those
                // hasTherapist accepts for today.
                if (session.getUser().getAccess() == User.Access.ALL ||
                    session.hasTherapist(therapist, nw))
                {
                    // An ACL matches when item B is the therapist's id and item C is 0. Item A is
                    // then looked up as the credential in the session's credential list.
                    if (acl.getItemB() == therapist.getId() &&
                        acl.getItemC() == 0 &&
                        acl.getExpires().isBefore(enddate))
                    {
                        rc.add(new CredentialS(therapist,
                                               IdUtils.find(lc, acl.getItemA()),
                                               acl.getExpires()));
                    }
                }
            }
        }

        Collections.sort(rc);

        return(rc);
    }
}
