/*
 * Lays out page 5 of a prior authorization printout: the client assessment record's medication and
 * substance-use tables, each drawn only when its list is long enough. printBackground draws the
 * title, headings and column labels, and printForeground fills rows beneath them, so both must
 * pick the same baselines from the same list sizes. More than four medications puts the medication
 * table at the top and pushes the substance table down to start at y 461; otherwise the substance
 * table starts at y 700. Rows step downward from the header baseline, 11 units per substance and
 * 12 per medication.
 */
package dvns.milan.reports;

import dvns.milan.data.CAR;
import dvns.milan.data.Drug;
import dvns.milan.data.Medication;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugUsed;
import dvns.util.print.FixedTextArea;

import java.awt.Font;
import java.util.Iterator;
import java.util.List;

public class PriorAuthPageCAR3 extends PriorAuthPage
{
    private FixedTextArea _drug, _medDescr, _medImpact;
 
    public PriorAuthPageCAR3(PriorAuth pa, List<String> overflow)
    {
        super(pa, overflow);
        CAR car = _pa.getCAR();    
    }
   
    public int getPageNumber( )
    {
        return 5;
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

        float l = 704f;
        float cx = 440;

        // More than four medications puts the medication table on this page; with four or fewer
        // nothing is drawn here for that section.
        if (car.getMeds().size() <= 4)
        {
            drawString("", 0f, 0f);
        }
        else
        {
            drawString("MEDICATIONS", 35f, 710f);

            float x = 370f;

            setFont(c);
            setFont(UCASE);
            setFont(new Font("Serif", Font.ITALIC, 10));

            // Lowers the header baseline from 704 to 700, the same baseline printForeground's
            // medication rows count down from.
            l -= 4;

            drawString("Name of Rx", 36f, l);
            drawString("Dosage/Frequency", 205f, l);
            drawString("Reason for Rx", 372f, l);
            // The rule sits 2 units under the labels, at 698, and spans cx (440) units from x 36.
            fillRect(36f, l -= 2f, cx, .5f);
        }

        if (car.getDrugs().size() <= 3)
        {
            drawString("", 0f, 0f);
        }
        else
        {
            setFont(c);
            setFont(UCASE);

            float fq;
            // The substance heading moves from 710 to 473 when the medication table fills the top;
            // 473 lies just below the last possible medication row at 700 - 17 × 12 = 496.
            if (car.getMeds().size() <= 4) {
                fq = 710f;
            }
            else {
                fq = 473f;
            }
            drawString("SUBSTANCE USE", 35f, fq);

            setFont(c);

            if (car.getMeds().size() <= 4)
            {
                l = 700f;
            }
            else
            {
                l = 461f;
            }
            float ly = l;

            setFont(new Font("Serif", Font.ITALIC, 10));

            drawString("Drug of Choice", 36f, l);
            drawString("Amount Used", 157f, l);
            drawString("Frequency of Use", 242f, l);
            drawString("First Used", 357f, l);
            // The value returned for the last label becomes the right end of the rule below, so
            // the rule runs from x 36 to that point.
            ly = drawStringX("Last used", 449f, l);
            fillRect(36f, l -= 2f, ly - 36f, .5f);
        }
    }

    @Override
    public void printForeground( )
    {
        setFont(FILL);

        CAR car = _pa.getCAR();

        float ly = 547f;
        float l = 704f;

        // Must mirror printBackground's choice so the first drug row lands under its labels, e.g.
        // 700 - 11 = 689 with four or fewer medications.
        if (car.getMeds().size() <= 4)
        {
            l = 700f;
        }
        else
        {
            l = 461f;
        }

        Object o = null;
        if (car != null)
        {
            if (car.getDrugs().size() <= 3)
            {
                drawString("", 0f, 0f);
            }
            else
            {
                int count = 0;
                Iterator itor = car.getDrugs().iterator();
                // At most 20 substances are listed; from the lower start of 461 the twentieth row
                // falls at 461 - 20 × 11 = 241.
                while (count < 20 && itor.hasNext() ) 
                {
                    Drug drug = (Drug) itor.next();
                    l -= 11;

                    setFont(new Font("Serif", Font.BOLD, 8));

                    DrugUsed drug_used = drug.getDrugType();
                    
                    // Type id 16 prints the free-text drug name instead of the type's label;
                    // frequency id 6 below does the same with the free-text frequency.
                    if (drug_used.getId() == 16)
                    {
                        drawString(drug.getDrug(), 36f, l);
                    }
                    else
                    {
                        drawString(drug_used.toString(), 36f, l);
                    }

                    drawString(drug.getDose(), 157f, l);

                    DrugFreq drug_freq = drug.getDrugFrequency();
                    
                    if (drug_freq.getId() == 6)
                    {
                        drawString(drug.getFrequency(), 242f, l);
                    }
                    else
                    {
                        drawString(drug_freq.toString(), 242f, l);
                    }

                    // First and last use are either an age, shown with an "Age: " prefix, or text
                    // shown as is.
                    if (drug.getDrugFirstUse() == Drug.TimeUseType.AGE)
                    {
                        drawString("Age: " + drug.getFirstUse(), 357f, l);
                    }
                    else {
                        drawString(drug.getFirstUse(), 357f, l);
                    }

                    if (drug.getDrugLastUse() == Drug.TimeUseType.AGE)
                    {
                        drawString("Age: " + drug.getLastUse(), 449f, l);
                    }
                    else
                    {
                        drawString(drug.getLastUse(), 449f, l);
                    }
                    count++;
                }
            }
            // The substance total is printed whenever a record exists, even when three or fewer
            // substances leave the table undrawn.
            drawString("Total Substances: " + car.getDrugs().size(), 180f, 100f);
        }
        // Medication rows always start from 700, matching the header drawn when there are more
        // than four medications.
        l = 700f;

        if (car != null)
        {
            if (car.getMeds().size() <= 4)
            {
                drawString("", 0f, 0f);
            }
            else
            {
                int count = 0;
                Iterator itor = car.getMeds().iterator();
                // Up to 17 medications, from 688 down to 700 - 17 × 12 = 496; the total below
                // counts the whole list, including rows not shown.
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
}
