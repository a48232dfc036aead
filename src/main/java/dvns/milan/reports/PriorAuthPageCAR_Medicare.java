/*
 * Draws page 3 of a prior authorization printout: the medication list from the client assessment
 * record, shown whatever its size. printBackground places the heading and column labels at
 * baseline 690, and printForeground counts its rows down from that same 690, so the two values
 * must change together.
 */
package dvns.milan.reports;

import dvns.milan.data.CAR;
import dvns.milan.data.Medication;
import dvns.milan.data.PriorAuth;

import java.awt.Font;
import java.util.Iterator;
import java.util.List;

public class PriorAuthPageCAR_Medicare extends PriorAuthPage
{
    public PriorAuthPageCAR_Medicare(PriorAuth pa, List<String> overflow)
    {
        super(pa, overflow);
        CAR car = _pa.getCAR();
    }
   
    public int getPageNumber( )
    {
        return 3;
    }

    /*
    * Write background information
    */
    @Override
    public void printBackground( )
    {
        CAR car = _pa.getCAR();

        setFont(UCASE);
        drawString("CLIENT ASSESSMENT RECORD (CAR)", 215f, 726f);
        fillRect(210f, 725f, 215f, 1f);

        Font c = COMMON.deriveFont(COMMON.getStyle(), COMMON.getSize2D() - .5f);


        drawString("MEDICATION LIST", 35f, 708f);


        float l = 690f;
        float cx = 440;

        setFont(c);
        setFont(UCASE);
        setFont(new Font("Serif", Font.ITALIC, 10));

        drawString("Name of Rx", 36f, l);
        drawString("Dosage/Frequency", 205f, l);
        drawString("Reason for Rx", 372f, l);

        // The rule sits at 688 and runs 440 units from x 36.
        fillRect(36f, l -= 2f, cx, .5f);
    }

    @Override
    public void printForeground( )
    {
        setFont(FILL);

        CAR car = _pa.getCAR();

        float ly = 547f;
        float l = 690f;

        Object o = null;
        if (car != null)
        {

                int count = 0;
                Iterator itor = car.getMeds().iterator();
                // At most 17 rows, each 12 units lower: the first at 678 and the last at 690 - 17
                // × 12 = 486; the total below counts every medication, including any not listed.
                while (count < 17 && itor.hasNext() )
                {
                    Medication med = (Medication) itor.next();
                    l -= 12;

                    setFont(new Font("Serif", Font.BOLD, 8));
                    drawString(med.getDrug(), 36f, l);
                    drawString(med.getDose() + " / " + med.getFrequency(), 205f, l);
                    drawString(med.getReason(), 372f, l);
                    count++;
                }
                drawString("Total Medications: " + car.getMeds().size(), 36f, 100f);

        }
    }
}
