/*
 * Models a client's dated facility-type setting, loaded all at once for the session user's client
 * and sent back one at a time. load reads records until an id of 0, keeps deleted ones and sorts
 * them by id. equals compares the id, the deleted mark and both dates, so an edited setting no
 * longer matches its loaded copy. hashCode uses only the id, which equal settings share.
 */
package dvns.milan.data;

import dvns.data.LinkItem;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * A service setting (a facility type) that the client offers, dated. The id is the facility
 * type's id.
 */
public class ClientSetting extends LinkItem
{
    private Client _client;
    private boolean _deleted;

    public ClientSetting(Client client, int id, String name, LocalDate effective, LocalDate expires, boolean deleted)
    {
        super(id, name, effective, expires);
        _client = client;
        _deleted = deleted;
    }

    public static ClientSetting getBogus()
    {
        // Id 0 with no client and no dates; the name keeps its leading space as given.
        return new ClientSetting(null, 0, " *ANY*", null, null, false);
    }

    public boolean getDeleted()
    {
        return _deleted;
    }

    public void setDeleted(boolean deleted)
    {
        _deleted = deleted;
    }

    /**
     * Equal when setting, dates and deleted mark match, so an edited setting is sent again.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof ClientSetting)) return false;
        ClientSetting other = (ClientSetting) obj;
        // The name is not compared, and send never writes it, so only the id, dates and deleted
        // mark count as the stored state.
        return getId() == other.getId() && _deleted == other._deleted
                && equal(getEffective(), other.getEffective()) && equal(getExpires(), other.getExpires());
    }

    private static boolean equal(LocalDate a, LocalDate b)
    {
        // Null-safe date match: two nulls are equal, and a null against a date is not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        // Only the id, so editing the dates or the deleted mark leaves the hash unchanged while
        // equals changes.
        return getId();
    }

    /**
     * Stores the setting for the client, or marks it deleted.
     */
    public void send(HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_PutClientSetting", 1, "Send");
        DataOutput out = comm.getOutput("Milan_PutClientSetting", 1);
        out.writeInt(_client.getId());
        out.writeInt(getId());
        out.writeUTF(DateUtils.formatSQLDate(getEffective()));
        out.writeUTF(DateUtils.formatSQLDate(getExpires()));
        // Written as a single byte, 1 or 0, the same coding that load reads back.
        out.writeByte(_deleted ? 1 : 0);
        Transaction.processReturnHeader(comm.getInput(), 1);
    }

    /**
     * The settings of the session user's client, deleted ones included.
     */
    public static List<ClientSetting> load(Session session, HTTPComm comm) throws Exception
    {
        Client client = session.getUser().getClient();
        Transaction.log("Milan_GetClientSettings", 1);
        DataOutput out = comm.getOutput("Milan_GetClientSettings", 1);
        out.writeInt(client.getId());
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);

        List<ClientSetting> list = new ArrayList<ClientSetting>();
        int id;
        // A 0 id ends the answer, so no loaded setting has id 0.
        while ((id = in.readInt()) != 0)
        {
            String name = in.readUTF();
            LocalDate effective = DateUtils.UTF2LocalDate(in.readUTF());
            LocalDate expires = DateUtils.UTF2LocalDate(in.readUTF());
            // Any byte other than 1 reads as not deleted.
            boolean deleted = in.readByte() == 1;
            list.add(new ClientSetting(client, id, name, effective, expires, deleted));
        }
        Collections.sort(list, new IdUtils.OrderById());
        return list;
    }
}
