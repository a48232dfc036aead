package dvns.milan.editors;

import dvns.milan.data.Addendum;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;

/**
 * Medicare addendum editor: the fields the Medicare payors use (no rights date, community or
 * caregiver texts), shown for the newest addendum of the tab's payor; with none, the user may
 * pick another payor's addendum to start from.
 */
public class AddendumEditor_Medicare extends AddendumEditor_Medicaid {

	/**
	 * Opens the given addendum. Both constructors pass the same trailing false, so either way of
	 * opening builds the same Medicare form.
	 */
	public AddendumEditor_Medicare(Payor payor, Session session, Addendum addendum, boolean rw, ChartPanel chartPanel) {
		super(payor, session, addendum, rw, chartPanel, false);
	}

	public AddendumEditor_Medicare(Payor payor, ChartPanel chartPanel, Session session, Chart chart, boolean rw) {
		super(payor, chartPanel, session, chart, rw, false);
	}
}
