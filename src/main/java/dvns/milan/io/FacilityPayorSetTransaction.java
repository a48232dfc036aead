/*
 * Loads every facility-payor set in one request. Each set is built from a fixed sequence of ints,
 * enum ids, two bit sets and strings. Payors and rate sets become session objects, while facility,
 * client and billing facility stay raw ids. Unlike the other loaders here, this list keeps the
 * server's order and is not sorted.
 */
package dvns.milan.io;

import dvns.data.VBitSet;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

public class FacilityPayorSetTransaction extends Transaction
{
    /**
     * Reads each set in the order FacilityPayorSet.send writes it, led by its set number (zero
     * ends the list) in place of the user id. Payors and rate sets are resolved against the
     * session; the enum ids are 1-based.
     */
    public static List<FacilityPayorSet> get(Session session, HTTPComm comm) throws Exception
    {
        log("Milan_GetFacilityPayorSets", 1);
        comm.getOutput("Milan_GetFacilityPayorSets", 1);
        DataInput in = comm.getInput();
        processReturnHeader(in, 1);

        List<FacilityPayorSet> list = new ArrayList<FacilityPayorSet>();
        int set;
        while ((set = in.readInt()) != 0)
        {
            // facility, client and billFac are passed on as numbers; nothing here resolves or
            // checks them.
            int facility = in.readInt();
            int client = in.readInt();
            int billFac = in.readInt();
            int payor = in.readInt();
            int priority = in.readInt();
            int rateSet = in.readInt();
            // The wire value 1 gives values()[0]. A 0, or a value past the last constant, throws
            // ArrayIndexOutOfBoundsException and aborts the whole load.
            Patient.FullChart fullChart = Patient.FullChart.values()[in.readInt() - 1];
            FacilityPayorSet.PADurations paDurs = FacilityPayorSet.PADurations.values()[in.readInt() - 1];
            FacilityPayorSet.RenderType renType = FacilityPayorSet.RenderType.values()[in.readInt() - 1];
            // Each bit set reads its own bits from the stream, sized by its flag count, so the two
            // must be read in this order, before the strings.
            VBitSet paFlags = new VBitSet(in, FacilityPayorSet.PAFlags.SIZE);
            VBitSet flags = new VBitSet(in, FacilityPayorSet.Flags.SIZE);
            String codesMH = in.readUTF();
            String codesSA = in.readUTF();
            String effective = in.readUTF();
            String expires = in.readUTF();
            String account1 = in.readUTF();
            String account2 = in.readUTF();
            String account3 = in.readUTF();
            String account4 = in.readUTF();
            String taxonomy = in.readUTF();
            // The constructor's argument order differs from the read order: set comes after
            // priority, and payor follows the strings.
            list.add(new FacilityPayorSet(facility, client, billFac, priority, set, session.getRateSet(rateSet),
                    DateUtils.UTF2LocalDate(effective), DateUtils.UTF2LocalDate(expires), account1, account2, account3,
                    account4, codesMH, codesSA, taxonomy, session.getPayor(payor), fullChart, paDurs, renType, paFlags,
                    flags, false));
        }
        return list;
    }
}
