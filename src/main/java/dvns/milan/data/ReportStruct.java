/*
 * Supplies fixed row layouts for a set of report kinds. Each ReportType constant carries an id, a
 * separate sort key, a display text and a footer flag. getR1Struct maps a type to four-string body
 * rows of {name, type tag, number, number}. getR2Struct maps the footer-flagged types to footer
 * rows of three or four strings. The int overloads resolve an id through the instance's list of
 * all constants and then delegate to the ReportType builders. getTypeDescs and getFooterTypes walk
 * that same list in declaration order, while the static getRunnable returns the constants ordered
 * by their sort key.
 */
package dvns.milan.data;

import dvns.data.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds no state beyond a list of all report types, so every instance behaves the same. Each
 * builder call creates a fresh list and fresh row arrays, so a caller may change what it receives
 * without affecting later results.
 */
public class ReportStruct implements Query.QueryStruct {
	/**
	 * All ReportType constants in declaration order, held as a fixed-size list view. The id
	 * lookups, getTypeDescs and getFooterTypes iterate it; the static getRunnable builds its own
	 * list instead.
	 */
	private List<ReportType> _types;

	/**
	 * values() yields a new array on each call, so this list shares no backing array with
	 * getRunnable's sorted list or with any other instance.
	 */
	public ReportStruct() {
		_types = Arrays.asList(ReportType.values());
	}

	/**
	 * Returns each type's toString text, which is its desc string rather than its constant name,
	 * at the position where the type was declared. The declared ids run 0 to 43 in that same
	 * order, so descs[id] is the text for that id: descs[3] is "RA" and descs[4] is
	 * "NoteDoubleBill". A constant added out of id order would break that match.
	 */
	public String[] getTypeDescs() {
		String[] descs = new String[_types.size()];
		for (int i = 0; i < _types.size(); i++) {
			descs[i] = (_types.get(i)).toString();
		}
		return descs;
	}

	/**
	 * Finds the type whose getId equals id and builds its body rows. The loop does not stop at a
	 * match, so with duplicate ids the last declared one would win, although the declared ids are
	 * all distinct. An unknown id returns null, unlike the ReportType overload, which returns an
	 * empty list. Example: id 5 matches ELIGIBILITY and yields its 11 rows, while id 44 returns
	 * null.
	 */
	public List<String[]> getR1Struct(int id) {
		int typeId = -1;
		ReportType type = null;
		for (ReportType pt : _types) {
			if (pt.getId() == id) {
				typeId = pt.getId();
				type = pt;
			}
		}

		// -1 is the not-found marker. No declared id is -1, so typeId != -1 holds exactly when a
		// type matched.
		return (typeId != -1) ? getR1Struct(type) : null;
	}

	/**
	 * Same lookup as getR1Struct(int), but delegates to the footer builder. An unknown id gives
	 * null. A known id whose type has no footer rows gives an empty list; id 5 (ELIGIBILITY) is
	 * one example.
	 */
	public List<String[]> getR2Struct(int id) {
		int typeId = -1;
		ReportType type = null;
		for (ReportType pt : _types) {
			if (pt.getId() == id) {
				typeId = pt.getId();
				type = pt;
			}
		}

		return (typeId != -1) ? getR2Struct(type) : null;
	}

	/**
	 * Collects the ids of types whose footer flag is true, in declaration order. As declared this
	 * is 20 ids: 0 to 4, 6, 7, 10, 11 through 16, 18, 22, 25, 26, 27 and 29. This set is exactly
	 * the set of types that getR2Struct fills, so the flag and the getR2Struct branches stay in
	 * step only when edited together.
	 */
	public List<Integer> getFooterTypes() {
		List<Integer> out = new ArrayList<Integer>();
		for (ReportType pt : _types) {
			if (pt.hasFooter()) {
				// new Integer always makes a distinct object, so entries of this list compare
				// correctly with equals but not with ==.
				out.add(new Integer(pt.getId()));
			}
		}

		return out;
	}

	/**
	 * Returns every type ordered ascending by its sort key, the second constructor argument, not
	 * by Enum.ordinal(). The list therefore starts with PATIENT (0), PATIENTAGING (1), ELIGIBILITY
	 * (2) and CDC (3), and ends with NOTEREJECT (43). Being static, it never reads any instance's
	 * _types list.
	 */
	public static List<ReportType> getRunnable() {
		Comparator<ReportType> c = new Comparator<ReportType>() {
			public int compare(ReportType o1, ReportType o2) {
				if (o1.getOrdinal() < o2.getOrdinal()) {
					return -1;
				} else if (o1.getOrdinal() > o2.getOrdinal()) {
					return 1;
				} else {
					// Enum compareTo compares declaration positions, so equal sort keys would keep
					// declaration order. This branch is never reached with the declared constants,
					// whose sort keys are all distinct.
					return o1.compareTo(o2);
				}
			}
		};
		List<ReportType> out = new ArrayList<ReportType>();
		// Arrays.asList gives a fixed-size view that still allows set, which is all
		// Collections.sort needs. values() returns a fresh array, so sorting never reorders the
		// enum's own constants.
		out = Arrays.asList(ReportType.values());
		Collections.sort(out, c);
		// The unmodifiable wrapper makes add, remove and set throw UnsupportedOperationException
		// for callers.
		return Collections.unmodifiableList(out);
	}

	/**
	 * Builds the body layout for one type. Each row is a four-element array: a column name, a type
	 * tag (CHAR, INT, FLOAT, DATETIME, INTKEY or MIXEDTYPE) and two numbers kept as strings, in
	 * list order. Every declared type has a branch, but CASHPAYMENT's adds no rows. Null, or any
	 * type not matched, returns an empty list, never null. Names are free text and may contain
	 * spaces or symbols, such as "Referring NPI", "PA#" and "120+Days".
	 */
	public List<String[]> getR1Struct(ReportType t) {
		List<String[]> out = new ArrayList<String[]>();

		// Enum constants are singletons, so == is an exact match here, and only the first matching
		// branch runs.
		if (t == ReportType.NOTESUMMARY) {
			// NOTESUMMARY has 12 rows. Its last five, Notes through Unpaid, reappear by name as
			// its footer rows.
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Therapist", "CHAR", "160", "15" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Service", "CHAR", "340", "30" });
			out.add(new String[] { "Date", "CHAR", "120", "20" });
			out.add(new String[] { "Setting", "CHAR", "80", "8" });
			out.add(new String[] { "Status", "CHAR", "100", "10" });
			out.add(new String[] { "Notes", "INT", "60", "6" });
			out.add(new String[] { "Hours", "FLOAT", "80", "8" });
			out.add(new String[] { "Units", "FLOAT", "80", "8" });
			out.add(new String[] { "Paid", "FLOAT", "100", "10" });
			out.add(new String[] { "Unpaid", "FLOAT", "100", "10" });

		} else if (t == ReportType.NOTEDETAILED) {
			// NOTEDETAILED starts with an INTKEY row and has 15 rows. Its footer rows are Minutes
			// and Units, its last two columns.
			out.add(new String[] { "IntFlags", "INTKEY", "40", "8" });
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Rv", "INT", "40", "3" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Therapist", "CHAR", "120", "15" });
			out.add(new String[] { "Program", "CHAR", "60", "10" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Service", "CHAR", "500", "30" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Start", "DATETIME", "180", "18" });
			out.add(new String[] { "NextAppt", "DATETIME", "180", "18" });
			out.add(new String[] { "Flags", "CHAR", "50", "5" });
			out.add(new String[] { "Setting", "CHAR", "160", "20" });
			out.add(new String[] { "Minutes", "FLOAT", "80", "8" });
			out.add(new String[] { "Units", "FLOAT", "80", "8" });

		} else if (t == ReportType.NOTEDETAILEDADMIN) {
			// NOTEDETAILEDADMIN repeats NOTEDETAILED's 15 names in order and appends Paid and
			// Unpaid, for 17 rows. Several numbers differ: IntFlags has 80, Program has 180 and 4,
			// and Service ends in 40 rather than 30. Edits to one layout are therefore not carried
			// over to the other.
			out.add(new String[] { "IntFlags", "INTKEY", "80", "8" });
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Rv", "INT", "40", "3" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Therapist", "CHAR", "120", "15" });
			out.add(new String[] { "Program", "CHAR", "180", "4" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Service", "CHAR", "500", "40" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Start", "DATETIME", "180", "18" });
			out.add(new String[] { "NextAppt", "DATETIME", "180", "18" });
			out.add(new String[] { "Flags", "CHAR", "50", "5" });
			out.add(new String[] { "Setting", "CHAR", "160", "20" });
			out.add(new String[] { "Minutes", "FLOAT", "80", "8" });
			out.add(new String[] { "Units", "FLOAT", "80", "8" });
			out.add(new String[] { "Paid", "FLOAT", "90", "9" });
			out.add(new String[] { "Unpaid", "FLOAT", "90", "9" });
		} else if (t == ReportType.RA) {
			// RA has 11 rows and no INTKEY row. Its last three, Claimed, Recovered and Paid, are
			// exactly its footer rows.
			out.add(new String[] { "Id", "INT", "80", "8" });
			out.add(new String[] { "Payor", "CHAR", "120", "20" });
			out.add(new String[] { "PayorID", "CHAR", "180", "20" });
			out.add(new String[] { "RunDate", "CHAR", "120", "10" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "ProviderID", "CHAR", "120", "20" });
			out.add(new String[] { "LegacyID", "CHAR", "120", "20" });
			out.add(new String[] { "Invoice", "CHAR", "90", "9" });
			out.add(new String[] { "Claimed", "FLOAT", "90", "9" });

			out.add(new String[] { "Recovered", "FLOAT", "90", "9" });
			out.add(new String[] { "Paid", "FLOAT", "90", "9" });

		} else if (t == ReportType.DOUBLEBILL) {
			// DOUBLEBILL's first ten names, IntFlags through Flags, match PAYROLLDETAILED's first
			// ten. Its single footer row, Minutes, is the next-to-last column here, not the last.
			out.add(new String[] { "IntFlags", "INTKEY", "40", "8" });
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Rv", "INT", "40", "3" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Therapist", "CHAR", "120", "15" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Service", "CHAR", "500", "40" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Start", "DATETIME", "180", "18" });
			out.add(new String[] { "Flags", "CHAR", "50", "5" });
			out.add(new String[] { "Minutes", "FLOAT", "80", "8" });
			out.add(new String[] { "Type", "CHAR", "80", "7" });
		} else if (t == ReportType.ELIGIBILITY) {
			// ELIGIBILITY has 11 rows and no footer: its flag is false and getR2Struct has no
			// branch for it.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Patient", "CHAR", "240", "30" });
			out.add(new String[] { "Payor", "CHAR", "120", "20" });
			out.add(new String[] { "PayorID", "CHAR", "120", "20" });
			out.add(new String[] { "Priority", "INT", "80", "10" });
			out.add(new String[] { "Referring NPI", "CHAR", "120", "20" });
			out.add(new String[] { "Plan Name", "CHAR", "120", "20" });
			out.add(new String[] { "Date of Birth", "CHAR", "120", "20" });
			out.add(new String[] { "Effective", "CHAR", "120", "10" });
			out.add(new String[] { "Expires", "CHAR", "120", "10" });
			out.add(new String[] { "Chk", "CHAR", "40", "5" });

		} else if (t == ReportType.VIEWRA) {
			// VIEWRA has 20 rows and tags its Id column CHAR, unlike the INT Id of most other
			// layouts. Its footer rows, unlike most, are four strings long.
			out.add(new String[] { "Id", "CHAR", "125", "20" });
			out.add(new String[] { "Status", "CHAR", "7", "7" });
			out.add(new String[] { "Claimed", "FLOAT", "10", "8" });
			out.add(new String[] { "Svc Paid", "FLOAT", "10", "7" });
			out.add(new String[] { "Adjust", "FLOAT", "10", "7" });
			out.add(new String[] { "Clm Paid", "FLOAT", "10", "7" });
			out.add(new String[] { "ICN", "CHAR", "100", "30" });
			out.add(new String[] { "Recipient", "CHAR", "100", "15" });
			out.add(new String[] { "Code", "CHAR", "6", "6" });
			out.add(new String[] { "Units", "FLOAT", "6", "6" });
			out.add(new String[] { "Date", "CHAR", "20", "10" });
			out.add(new String[] { "BillNPI", "CHAR", "20", "12" });
			out.add(new String[] { "Info", "CHAR", "160", "12" });
			out.add(new String[] { "FName", "CHAR", "100", "10" });
			out.add(new String[] { "LName", "CHAR", "100", "10" });
			out.add(new String[] { "RenderNPI", "CHAR", "20", "12" });
			out.add(new String[] { "ContractCode", "CHAR", "9", "9" });
			out.add(new String[] { "Payor", "CHAR", "30", "12" });
			out.add(new String[] { "RunDate", "CHAR", "30", "12" });
			out.add(new String[] { "Facility", "CHAR", "30", "15" });

		} else if (t == ReportType.BILLING) {
			// BILLING begins with an INTKEY row named IntPayor. Its footer rows are Items and
			// Unpaid, and Unpaid is not a column name here.
			out.add(new String[] { "IntPayor", "INTKEY", "40", "8" });
			out.add(new String[] { "Payor", "CHAR", "200", "20" });
			out.add(new String[] { "Date", "CHAR", "120", "10" });
			out.add(new String[] { "Batch", "INT", "60", "6" });
			out.add(new String[] { "Items", "INT", "60", "6" });
			out.add(new String[] { "Due", "FLOAT", "90", "9" });
		} else if (t == ReportType.NOTEBARCODE) {
			// NOTEBARCODE has 10 rows and, unlike the note layouts above it, no INTKEY row. Its
			// flag is false, so it has no footer rows.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Rv", "INT", "40", "3" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Therapist", "CHAR", "120", "15" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Service", "CHAR", "500", "40" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Start", "DATETIME", "180", "18" });
			out.add(new String[] { "Minutes", "FLOAT", "80", "8" });
			out.add(new String[] { "Action", "CHAR", "520", "60" });
		} else if (t == ReportType.PRIORAUTH) {
			// PRIORAUTH mixes CHAR and MIXEDTYPE rows. Effective and Extra1 to Extra3 carry the
			// MIXEDTYPE tag, while Expires stays CHAR.
			out.add(new String[] { "Id", "INT", "80", "8" });
			out.add(new String[] { "Rv", "INT", "40", "3" });
			out.add(new String[] { "Type", "CHAR", "80", "8" });
			out.add(new String[] { "MainPayor", "CHAR", "120", "20" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Effective", "MIXEDTYPE", "180", "20" });
			out.add(new String[] { "Expires", "CHAR", "120", "20" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Extra1", "MIXEDTYPE", "180", "30" });
			out.add(new String[] { "Extra2", "MIXEDTYPE", "180", "30" });
			out.add(new String[] { "Extra3", "MIXEDTYPE", "180", "30" });

		} else if (t == ReportType.AUTHSUMMARY) {
			// AUTHSUMMARY's 13 rows end in six FLOAT columns. Its footer has seven rows, adding an
			// Auths row not found among these columns.
			out.add(new String[] { "Writer", "CHAR", "160", "20" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Therapist", "CHAR", "120", "15" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Payor", "CHAR", "120", "20" });
			out.add(new String[] { "Service", "CHAR", "500", "40" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Proposed", "FLOAT", "80", "8" });
			out.add(new String[] { "Granted", "FLOAT", "80", "8" });
			out.add(new String[] { "Hrs/Week", "FLOAT", "80", "8" });
			out.add(new String[] { "Used", "FLOAT", "80", "8" });
			out.add(new String[] { "Unused", "FLOAT", "80", "8" });
			out.add(new String[] { "Util", "FLOAT", "60", "8" });
		} else if (t == ReportType.CISUMMARY) {
			// CISUMMARY has 13 rows. Its last five, Items through Pend, are repeated by name as
			// its footer rows.
			out.add(new String[] { "Payor", "CHAR", "120", "20" });
			out.add(new String[] { "FacRegion", "CHAR", "120", "20" });
			out.add(new String[] { "TherRegion", "CHAR", "120", "20" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Therapist", "CHAR", "120", "20" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Service", "CHAR", "500", "40" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Items", "INT", "60", "6" });
			out.add(new String[] { "Units", "FLOAT", "80", "8" });
			out.add(new String[] { "Paid", "FLOAT", "90", "9" });
			out.add(new String[] { "Adjust", "FLOAT", "90", "9" });
			out.add(new String[] { "Pend", "FLOAT", "90", "9" });
		} else if (t == ReportType.CIDETAILED) {
			// CIDETAILED has 17 rows. Units, Paid, Adjust and Pend, the last four, are its footer
			// rows.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Payor", "CHAR", "120", "20" });
			out.add(new String[] { "Facility", "CHAR", "120", "20" });
			out.add(new String[] { "Therapist", "CHAR", "120", "20" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "DOB", "CHAR", "120", "15" });
			out.add(new String[] { "PayorID", "CHAR", "120", "15" });
			out.add(new String[] { "Service", "CHAR", "280", "40" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Performed", "CHAR", "100", "10" });
			out.add(new String[] { "Billed", "CHAR", "100", "10" });
			out.add(new String[] { "Flags", "CHAR", "20", "2" });
			out.add(new String[] { "Name", "CHAR", "120", "20" });
			out.add(new String[] { "Units", "FLOAT", "80", "8" });
			out.add(new String[] { "Paid", "FLOAT", "90", "9" });
			out.add(new String[] { "Adjust", "FLOAT", "90", "9" });
			out.add(new String[] { "Pend", "FLOAT", "90", "9" });
		} else if (t == ReportType.PAYROLLDETAILED) {
			// PAYROLLDETAILED has 14 rows. Its last three FLOAT columns, PayDur, PayUnits and
			// PayAmt, are its footer rows.
			out.add(new String[] { "IntFlags", "INTKEY", "40", "8" });
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Rv", "INT", "40", "3" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Therapist", "CHAR", "120", "15" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Service", "CHAR", "500", "40" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Start", "DATETIME", "180", "18" });
			out.add(new String[] { "Flags", "CHAR", "50", "5" });
			out.add(new String[] { "Payrolls", "CHAR", "240", "20" });
			out.add(new String[] { "PayDur", "FLOAT", "80", "8" });
			out.add(new String[] { "PayUnits", "FLOAT", "80", "8" });
			out.add(new String[] { "PayAmt", "FLOAT", "80", "8" });
		} else if (t == ReportType.CLAIMSUMMARY) {
			// CLAIMSUMMARY has 10 rows, and its last four, Items through Pend, are its footer
			// rows. TherRegion comes before FacRegion here, the reverse of CISUMMARY.
			out.add(new String[] { "Payor", "CHAR", "140", "20" });
			out.add(new String[] { "TherRegion", "CHAR", "140", "20" });
			out.add(new String[] { "FacRegion", "CHAR", "140", "20" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Patient", "CHAR", "180", "30" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Items", "INT", "60", "6" });
			out.add(new String[] { "Paid", "FLOAT", "90", "9" });
			out.add(new String[] { "Adjust", "FLOAT", "90", "9" });
			out.add(new String[] { "Pend", "FLOAT", "90", "9" });
		} else if (t == ReportType.CLAIMDETAILED) {
			// CLAIMDETAILED tags Start and Stop as CHAR rather than DATETIME. Its last three rows
			// are its footer rows.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Rv", "INT", "40", "3" });
			out.add(new String[] { "Payor", "CHAR", "140", "20" });
			out.add(new String[] { "FacRegion", "CHAR", "140", "20" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Patient", "CHAR", "180", "30" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Start", "CHAR", "100", "10" });
			out.add(new String[] { "Stop", "CHAR", "100", "10" });
			out.add(new String[] { "Paid", "FLOAT", "90", "9" });
			out.add(new String[] { "Adjust", "FLOAT", "90", "9" });
			out.add(new String[] { "Pend", "FLOAT", "90", "9" });
		} else if (t == ReportType.VIEWBILLING) {
			// VIEWBILLING opens with three INTKEY rows whose two numbers are both 1. Twenty more
			// rows follow, for 23 in all.
			out.add(new String[] { "Claim", "INTKEY", "1", "1" });
			out.add(new String[] { "ClaimSeq", "INTKEY", "1", "1" });
			out.add(new String[] { "ClaimItem", "INTKEY", "1", "1" });

			out.add(new String[] { "Flags", "CHAR", "20", "2" });
			out.add(new String[] { "Name", "CHAR", "120", "12" });
			out.add(new String[] { "Setting", "CHAR", "50", "5" });
			out.add(new String[] { "Fac1", "CHAR", "100", "10" });
			out.add(new String[] { "Fac4", "CHAR", "100", "10" });
			out.add(new String[] { "Ther1", "CHAR", "100", "10" });
			out.add(new String[] { "Pat1", "CHAR", "100", "10" });

			out.add(new String[] { "Pat2", "CHAR", "100", "10" });
			out.add(new String[] { "FName", "CHAR", "120", "20" });
			out.add(new String[] { "LName", "CHAR", "120", "20" });
			out.add(new String[] { "DOB", "CHAR", "80", "8" });
			out.add(new String[] { "Code", "CHAR", "100", "10" });
			out.add(new String[] { "M", "CHAR", "80", "8" });
			out.add(new String[] { "Diag", "CHAR", "60", "6" });
			out.add(new String[] { "PA#", "CHAR", "100", "10" });

			out.add(new String[] { "Date", "CHAR", "80", "8" });
			out.add(new String[] { "Mins", "INT", "40", "4" });
			out.add(new String[] { "Units", "FLOAT", "60", "6" });
			out.add(new String[] { "Due", "FLOAT", "80", "8" });
			out.add(new String[] { "ICN", "CHAR", "120", "20" });
		} else if (t == ReportType.PATIENT) {
			// PATIENT has 9 rows ending in three MIXEDTYPE rows, Extra1 to Extra3, with equal
			// numbers. THERAPIST and USER end the same way with their own numbers.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Client", "CHAR", "100", "10" });
			out.add(new String[] { "Name", "CHAR", "200", "20" });
			out.add(new String[] { "G", "CHAR", "20", "2" });
			out.add(new String[] { "ChartFull", "CHAR", "100", "10" });
			out.add(new String[] { "Warning", "CHAR", "120", "10" });
			out.add(new String[] { "Extra1", "MIXEDTYPE", "460", "18" });
			out.add(new String[] { "Extra2", "MIXEDTYPE", "460", "18" });
			out.add(new String[] { "Extra3", "MIXEDTYPE", "460", "18" });

		} else if (t == ReportType.AUTHDETAILED) {
			// AUTHDETAILED has 13 rows. Proposed, Granted, Used and Unused, the last four, are its
			// footer rows.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Service", "CHAR", "500", "40" });
			out.add(new String[] { "Therapist", "CHAR", "120", "15" });
			out.add(new String[] { "Payor", "CHAR", "120", "20" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Effective", "CHAR", "120", "20" });
			out.add(new String[] { "Expires", "CHAR", "120", "20" });
			out.add(new String[] { "PANumber", "CHAR", "120", "20" });
			out.add(new String[] { "Proposed", "FLOAT", "80", "8" });
			out.add(new String[] { "Granted", "FLOAT", "80", "8" });
			out.add(new String[] { "Used", "FLOAT", "80", "8" });
			out.add(new String[] { "Unused", "FLOAT", "80", "8" });
		} else if (t == ReportType.THERAPIST) {
			// THERAPIST has 11 rows. It shares Id, Client, LName, FName and MName, in that order,
			// with USER below.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Client", "CHAR", "100", "10" });
			out.add(new String[] { "LName", "CHAR", "120", "12" });
			out.add(new String[] { "FName", "CHAR", "120", "12" });
			out.add(new String[] { "MName", "CHAR", "100", "10" });
			out.add(new String[] { "SSN", "CHAR", "120", "12" });
			out.add(new String[] { "DOB", "CHAR", "120", "12" });
			out.add(new String[] { "G", "CHAR", "20", "2" });
			out.add(new String[] { "Extra1", "MIXEDTYPE", "300", "28" });
			out.add(new String[] { "Extra2", "MIXEDTYPE", "300", "28" });
			out.add(new String[] { "Extra3", "MIXEDTYPE", "300", "28" });

		} else if (t == ReportType.USER) {
			// USER has 13 rows. Its footer flag is false, so getR2Struct returns nothing for it.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Client", "CHAR", "100", "10" });
			out.add(new String[] { "LName", "CHAR", "120", "12" });
			out.add(new String[] { "FName", "CHAR", "120", "12" });
			out.add(new String[] { "MName", "CHAR", "100", "8" });
			out.add(new String[] { "Phone", "CHAR", "120", "12" });
			out.add(new String[] { "Email", "CHAR", "220", "22" });
			out.add(new String[] { "UserName", "CHAR", "100", "12" });
			out.add(new String[] { "MainRole", "CHAR", "140", "12" });
			out.add(new String[] { "Access", "CHAR", "140", "12" });
			out.add(new String[] { "Extra1", "MIXEDTYPE", "180", "10" });
			out.add(new String[] { "Extra2", "MIXEDTYPE", "180", "10" });
			out.add(new String[] { "Extra3", "MIXEDTYPE", "180", "10" });

		} else if (t == ReportType.FACILITY) {
			// FACILITY's 10 rows are all CHAR apart from the INT Id.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Client", "CHAR", "100", "10" });
			out.add(new String[] { "Name", "CHAR", "180", "18" });
			out.add(new String[] { "FacRegion", "CHAR", "120", "12" });
			out.add(new String[] { "Contact", "CHAR", "120", "12" });
			out.add(new String[] { "Type", "CHAR", "120", "12" });
			out.add(new String[] { "Feeschedule", "CHAR", "120", "12" });
			out.add(new String[] { "City", "CHAR", "100", "10" });
			out.add(new String[] { "State", "CHAR", "80", "8" });
			out.add(new String[] { "Phone", "CHAR", "120", "12" });

		} else if (t == ReportType.CIAGING) {
			// CIAGING has 10 rows. The seven from Items to Total are repeated, in the same order,
			// as its footer rows.
			out.add(new String[] { "Payor", "CHAR", "180", "18" });
			out.add(new String[] { "FacRegion", "CHAR", "180", "18" });
			out.add(new String[] { "Facility", "CHAR", "180", "18" });
			out.add(new String[] { "Items", "INT", "80", "10" });
			out.add(new String[] { "30Days", "FLOAT", "80", "8" });
			out.add(new String[] { "60Days", "FLOAT", "80", "8" });
			out.add(new String[] { "90Days", "FLOAT", "80", "8" });
			out.add(new String[] { "120Days", "FLOAT", "80", "8" });
			out.add(new String[] { "120+Days", "FLOAT", "80", "8" });
			out.add(new String[] { "Total", "FLOAT", "80", "8" });
		} else if (t == ReportType.PATIENTAGING) {
			// PATIENTAGING has 9 rows and ends with a DATETIME Start. Its flag is false, so it has
			// no footer.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Client", "CHAR", "100", "10" });
			out.add(new String[] { "Name", "CHAR", "200", "20" });
			out.add(new String[] { "Admitted", "CHAR", "120", "12" });
			out.add(new String[] { "Discharged", "CHAR", "120", "12" });
			out.add(new String[] { "Therapist", "CHAR", "120", "15" });
			out.add(new String[] { "Service", "CHAR", "500", "40" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Start", "DATETIME", "200", "20" });
		} else if (t == ReportType.PAYORRATES) {
			// PAYORRATES starts with two INTKEY rows, RID and PID, followed by SID tagged INT.
			// Minutes is tagged CHAR while Rate is FLOAT.
			out.add(new String[] { "RID", "INTKEY", "120", "10" });
			out.add(new String[] { "PID", "INTKEY", "80", "10" });
			out.add(new String[] { "SID", "INT", "80", "10" });
			out.add(new String[] { "RateSet", "CHAR", "120", "18" });
			out.add(new String[] { "Payor", "CHAR", "180", "18" });
			out.add(new String[] { "Program", "CHAR", "180", "18" });
			out.add(new String[] { "TxService", "CHAR", "180", "18" });
			out.add(new String[] { "Service", "CHAR", "500", "40" });
			out.add(new String[] { "Code", "CHAR", "180", "18" });
			out.add(new String[] { "Effective", "CHAR", "120", "12" });
			out.add(new String[] { "Expires", "CHAR", "120", "12" });
			out.add(new String[] { "Minutes", "CHAR", "80", "8" });
			out.add(new String[] { "Rate", "FLOAT", "80", "8" });
		} else if (t == ReportType.PAYROLL2) {
			// PAYROLL2 has 13 rows. Its footer uses the name Days where this layout's
			// third-from-last column is named WDays; Items and Amount match.
			out.add(new String[] { "IntThera", "INTKEY", "40", "8" });
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Provider", "CHAR", "120", "20" });
			out.add(new String[] { "TherRegion", "CHAR", "120", "20" });
			out.add(new String[] { "Therapist", "CHAR", "160", "20" });
			out.add(new String[] { "Payscale", "CHAR", "140", "15" });
			out.add(new String[] { "Begin", "CHAR", "100", "10" });
			out.add(new String[] { "End", "CHAR", "100", "10" });
			out.add(new String[] { "Posted By", "CHAR", "120", "12" });
			out.add(new String[] { "Posted On", "CHAR", "100", "10" });
			out.add(new String[] { "WDays", "INT", "60", "6" });
			out.add(new String[] { "Items", "INT", "60", "6" });
			out.add(new String[] { "Amount", "FLOAT", "90", "9" });

		} else if (t == ReportType.CLAIMITEMRESULT) {
			// CLAIMITEMRESULT has 15 rows. Its only footer row, Amount, is the next-to-last column
			// here, because PayorID comes after it.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Payor", "CHAR", "120", "20" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Therapist", "CHAR", "120", "20" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Service", "CHAR", "500", "40" });
			out.add(new String[] { "Performed", "CHAR", "100", "10" });
			out.add(new String[] { "Billed", "CHAR", "100", "10" });
			out.add(new String[] { "Reconciled", "CHAR", "100", "10" });
			out.add(new String[] { "Name", "CHAR", "120", "20" });
			out.add(new String[] { "Result Id", "INT", "80", "10" });
			out.add(new String[] { "Type", "CHAR", "80", "8" });
			out.add(new String[] { "Result", "CHAR", "80", "8" });
			out.add(new String[] { "Amount", "FLOAT", "90", "9" });
			out
					.add(new String[] { "PayorID", "CHAR", "240", "20" });
		} else if (t == ReportType.PAYSCALERATES) {
			// PAYSCALERATES has nine rows, all tagged CHAR, even Rate, Min and Max. Its footer
			// uses a separate four-string layout with mostly different names.
			out.add(new String[] { "Payscale", "CHAR", "240", "24" });
			out.add(new String[] { "Basis", "CHAR", "120", "20" });
			out
					.add(new String[] { "Attribution", "CHAR", "120",
							"20" });
			out.add(new String[] { "Cutoff", "CHAR", "120", "20" });
			out.add(new String[] { "Effective", "CHAR", "120", "10" });
			out.add(new String[] { "Expires", "CHAR", "120", "10" });
			out.add(new String[] { "Rate", "CHAR", "80", "10" });
			out.add(new String[] { "Min", "CHAR", "80", "10" });
			out.add(new String[] { "Max", "CHAR", "80", "10" });

		} else if (t == ReportType.RETAILRATES) {
			// RETAILRATES has 7 rows, led by the INTKEY IntClient. Minutes is CHAR and only Rate
			// is FLOAT.
			out.add(new String[] { "IntClient", "INTKEY", "40", "8" });
			out.add(new String[] { "CGID", "INT", "40", "8" });
			out.add(new String[] { "Provider", "CHAR", "120", "20" });
			out.add(new String[] { "Service", "CHAR", "480", "48" });
			out.add(new String[] { "Note", "CHAR", "240", "24" });
			out.add(new String[] { "Minutes", "CHAR", "240", "24" });
			out.add(new String[] { "Rate", "FLOAT", "80", "8" });
		} else if (t == ReportType.CDC) {
			// CDC has 11 rows. Its one footer row, APSCDC, is not a column here.
			out.add(new String[] { "IntPat", "INTKEY", "40", "8" });
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "First Name", "CHAR", "120", "12" });
			out.add(new String[] { "Last Name", "CHAR", "120", "12" });
			out.add(new String[] { "Payor", "CHAR", "120", "20" });
			out.add(new String[] { "Facility", "CHAR", "120", "20" });
			out.add(new String[] { "Therapist", "CHAR", "120", "20" });
			out.add(new String[] { "TransDate", "DATETIME", "180", "20" });
			out.add(new String[] { "Type", "CHAR", "40", "8" });
			out.add(new String[] { "Status", "CHAR", "120", "12" });
			out.add(new String[] { "Comments", "CHAR", "420", "42" });
		} else if (t == ReportType.CLIENT) {
			// CLIENT has 11 rows, with three INT rows first and no INTKEY row.
			out.add(new String[] { "Id", "INT", "60", "8" });
			out.add(new String[] { "User", "INT", "60", "8" });
			out.add(new String[] { "App", "INT", "60", "8" });
			out.add(new String[] { "Flags", "CHAR", "80", "10" });
			out.add(new String[] { "Name", "CHAR", "80", "10" });
			out.add(new String[] { "Title", "CHAR", "240", "24" });
			out.add(new String[] { "Comments", "CHAR", "360", "48" });
			out.add(new String[] { "City", "CHAR", "120", "20" });
			out.add(new String[] { "State", "CHAR", "60", "8" });
			out.add(new String[] { "Zip", "CHAR", "120", "20" });
			out.add(new String[] { "Phone", "CHAR", "180", "28" });

		} else if (t == ReportType.CASHINVOICE) {
			// CASHINVOICE places its INTKEY row, PID, second, after the INT Id, with numbers 1 and
			// 1.
			out.add(new String[] { "Id", "INT", "120", "18" });
			out.add(new String[] { "PID", "INTKEY", "1", "1" });
			out.add(new String[] { "Facility", "CHAR", "240", "24" });
			out.add(new String[] { "Patient", "CHAR", "540", "64" });
			out.add(new String[] { "Date", "CHAR", "200", "24" });
			out.add(new String[] { "Due", "FLOAT", "180", "20" });
			out.add(new String[] { "Paid", "FLOAT", "180", "20" });

		} else if (t == ReportType.CASHPAYMENT) {

		} else if (t == ReportType.HISTORICALDATASUMMARY) {

			// HISTORICALDATASUMMARY has 13 rows, led by two INTKEY rows with numbers 1 and 1. The
			// CASHPAYMENT branch just above adds no rows, so that type yields an empty list.
			out.add(new String[] { "RID", "INTKEY", "1", "1" });
			out.add(new String[] { "HDID", "INTKEY", "1", "1" });
			out.add(new String[] { "Region", "CHAR", "240", "24" });
			out.add(new String[] { "Report Date", "CHAR", "180", "12" });
			out.add(new String[] { "Active Pts", "INT", "180", "18" });
			out.add(new String[] { "Admd", "INT", "80", "12" });
			out.add(new String[] { "Disd", "INT", "80", "12" });
			out.add(new String[] { "Svcs", "INT", "80", "12" });
			out
					.add(new String[] { "Needy Pts", "INT", "180",
							"18" });
			out.add(new String[] { "Needy Claims", "INT", "180",
					"24" });
			out.add(new String[] { "Needy PAs", "INT", "180", "24" });
			out.add(new String[] { "Needy Notes", "INT", "180",
					"24" });
			out.add(new String[] { "Race Breakdown", "CHAR", "720",
					"96" });
		} else if (t == ReportType.HISTORICALDATADETAILED) {
			// After the INTKEY HDID and the CHAR Region and Report Date, every column is tagged
			// INT, for 10 rows in all.
			out.add(new String[] { "HDID", "INTKEY", "1", "1" });
			out.add(new String[] { "Region", "CHAR", "320", "36" });
			out.add(new String[] { "Report Date", "CHAR", "180", "18" });
			out.add(new String[] { "Age", "INT", "80", "12" });
			out.add(new String[] { "Gender", "INT", "80", "12" });
			out.add(new String[] { "Warning", "INT", "80", "12" });
			out.add(new String[] { "PA", "INT", "80", "12" });
			out.add(new String[] { "Note", "INT", "80", "12" });
			out.add(new String[] { "Claim", "INT", "80", "12" });
			out.add(new String[] { "Race", "INT", "80", "12" });
		} else if (t == ReportType.HISTORICALPATIENT) {
			// HISTORICALPATIENT has five rows. Patient is tagged INT here, whereas most other
			// layouts tag a Patient column CHAR.
			out.add(new String[] { "Region", "CHAR", "360", "42" });
			out.add(new String[] { "Report Date", "CHAR", "360", "32" });
			out.add(new String[] { "Patient", "INT", "360", "42" });
			out.add(new String[] { "Name", "CHAR", "920", "72" });
			out.add(new String[] { "Warning", "CHAR", "360", "42" });
		} else if (t == ReportType.HISTORICALCODEGROUP) {
			out.add(new String[] { "Region", "CHAR", "360", "32" });
			out.add(new String[] { "Report Date", "CHAR", "360", "32" });
			out.add(new String[] { "Service", "CHAR", "720", "56" });
			out.add(new String[] { "Total Performed", "INT", "120", "16" });
		} else if (t == ReportType.LOT) {
			// LOT, LOC, PATERM and DMHNOTE each begin with IntPat, then a second INTKEY row, then
			// a CHAR Patient.
			out.add(new String[] { "IntPat", "INTKEY", "40", "8" });
			out.add(new String[] { "IntLOT", "INTKEY", "40", "8" });
			out.add(new String[] { "Patient", "CHAR", "360", "42" });
			out.add(new String[] { "Date", "CHAR", "200", "24" });
			out.add(new String[] { "Status", "CHAR", "180", "18" });
			out.add(new String[] { "PriorAuth", "INT", "200", "24" });
			out.add(new String[] { "Therapist", "CHAR", "360", "42" });
			out.add(new String[] { "Reasons", "CHAR", "1440", "84" });
		} else if (t == ReportType.LOC) {
			out.add(new String[] { "IntPat", "INTKEY", "40", "8" });
			out.add(new String[] { "IntLOC", "INTKEY", "40", "8" });
			out.add(new String[] { "Patient", "CHAR", "360", "42" });
			out.add(new String[] { "Date", "CHAR", "240", "32" });
			out.add(new String[] { "Status", "CHAR", "200", "24" });
			out.add(new String[] { "Bundle", "CHAR", "160", "16" });
			out.add(new String[] { "PriorAuth", "INT", "200", "24" });
			out.add(new String[] { "PANumber", "CHAR", "240", "32" });
			out.add(new String[] { "Therapist", "CHAR", "360", "42" });
			out.add(new String[] { "Source", "CHAR", "240", "32" });
			// Row names may be long phrases with spaces and parentheses; these two differ only in
			// the text inside the parentheses.
			out.add(new String[] { "Services (This Agency)",
					"CHAR", "720", "56" });
			out.add(new String[] { "Services (Other Agency)",
					"CHAR", "720", "56" });
		} else if (t == ReportType.PATERM) {
			out.add(new String[] { "IntPat", "INTKEY", "40", "8" });
			out.add(new String[] { "IntTerm", "INTKEY", "40", "8" });
			out.add(new String[] { "Patient", "CHAR", "360", "42" });
			out.add(new String[] { "Date", "CHAR", "240", "32" });
			out.add(new String[] { "Type", "CHAR", "240", "32" });
			out.add(new String[] { "Status", "CHAR", "240", "32" });
			out.add(new String[] { "PriorAuth", "INT", "200", "24" });
			out.add(new String[] { "SubmitComments", "CHAR", "1200",
					"72" });
		} else if (t == ReportType.DMHNOTE) {
			out.add(new String[] { "IntPat", "INTKEY", "40", "8" });
			out.add(new String[] { "IntNote", "INTKEY", "40", "8" });
			out.add(new String[] { "Patient", "CHAR", "360", "42" });
			out.add(new String[] { "Date", "CHAR", "240", "32" });
			out.add(new String[] { "NoteType", "INT", "80", "12" });
			out.add(new String[] { "NoteText", "CHAR", "1600", "96" });
		} else if (t == ReportType.TPSREPORT) {
			// TPSREPORT has five rows, led by an INT Patient ID, and no footer.
			out.add(new String[] { "Patient ID", "INT", "40", "8" });
			out.add(new String[] { "Patient", "CHAR", "360", "42" });
			out.add(new String[] { "Facility", "CHAR", "200", "20" });
			out.add(new String[] { "Admitted", "CHAR", "80", "12" });
			out.add(new String[] { "Discharged", "CHAR", "80", "12" });
		} else if (t == ReportType.SERVICELOCATION) {
			// SERVICELOCATION has seven rows; only the leading ServiceLocation row is INT.
			out.add(new String[] { "ServiceLocation", "INT", "80", "10" });
			out.add(new String[] { "Client", "CHAR", "360", "10" });
			out.add(new String[] { "Type", "CHAR", "120", "12" });
			out.add(new String[] { "Name", "CHAR", "360", "18" });
			out.add(new String[] { "City", "CHAR", "100", "10" });
			out.add(new String[] { "State", "CHAR", "80", "8" });
			out.add(new String[] { "Phone", "CHAR", "120", "12" });
		} else if (t == ReportType.NOTEREJECT) {
			// NOTEREJECT has 11 rows and puts its INTKEY row, IntFlags, last with numbers 1 and 1.
			// NOTEDETAILED and DOUBLEBILL put IntFlags first.
			out.add(new String[] { "Id", "INT", "80", "10" });
			out.add(new String[] { "Rv", "INT", "20", "3" });
			out.add(new String[] { "Facility", "CHAR", "180", "20" });
			out.add(new String[] { "Therapist", "CHAR", "120", "15" });
			out.add(new String[] { "Program", "CHAR", "60", "10" });
			out.add(new String[] { "Patient", "CHAR", "160", "20" });
			out.add(new String[] { "Service", "CHAR", "500", "30" });
			out.add(new String[] { "Status", "CHAR", "80", "8" });
			out.add(new String[] { "Start", "DATETIME", "180", "18" });
			out
					.add(new String[] { "Rejection Reason",
							"CHAR", "500", "50" });
			out.add(new String[] { "IntFlags", "INTKEY", "1", "1" });

		}
		// Returned even when no branch matched, so the result is never null.
		return out;

	}

	/**
	 * Builds footer rows for the 20 types whose footer flag is true; any other type, or null, gets
	 * an empty list. Most rows have three strings: a name, a type tag and a number, which is "25"
	 * in every three-string row here. VIEWRA and PAYSCALERATES rows, and VIEWBILLING's first row,
	 * have four strings, so row length has to be checked per row. Footer names usually repeat
	 * numeric body column names of the same type, but not always.
	 */
	public List<String[]> getR2Struct(ReportType t) {
		List<String[]> out = new ArrayList<String[]>();

		if (t == ReportType.NOTESUMMARY) {
			out.add(new String[] { "Notes", "INT", "25" });
			out.add(new String[] { "Hours", "FLOAT", "25" });
			out.add(new String[] { "Units", "FLOAT", "25" });
			out.add(new String[] { "Paid", "FLOAT", "25" });
			out.add(new String[] { "Unpaid", "FLOAT", "25" });
		} else if (t == ReportType.NOTEDETAILED) {
			out.add(new String[] { "Minutes", "FLOAT", "25" });
			out.add(new String[] { "Units", "FLOAT", "25" });
		} else if (t == ReportType.NOTEDETAILEDADMIN) {
			out.add(new String[] { "Minutes", "FLOAT", "25" });
			out.add(new String[] { "Units", "FLOAT", "25" });
			out.add(new String[] { "Paid", "FLOAT", "25" });
			out.add(new String[] { "Unpaid", "FLOAT", "25" });
		} else if (t == ReportType.RA) {
			out.add(new String[] { "Claimed", "FLOAT", "25" });
			out.add(new String[] { "Recovered", "FLOAT", "25" });
			out.add(new String[] { "Paid", "FLOAT", "25" });
		} else if (t == ReportType.DOUBLEBILL) {
			out.add(new String[] { "Minutes", "FLOAT", "25" });
		} else if (t == ReportType.VIEWRA) {
			// All nine VIEWRA footer rows have four strings. ID, Recovered, Paid, PayorID and
			// Provider do not match any VIEWRA body name; ID differs from the body's Id only in
			// case.
			out.add(new String[] { "ID", "INT", "90", "9" });
			out.add(new String[] { "Claimed", "FLOAT", "90", "9" });
			out.add(new String[] { "Recovered", "FLOAT", "80", "9" });
			out.add(new String[] { "Paid", "FLOAT", "25", "60" });
			out.add(new String[] { "Adjust", "CHAR", "220", "10" });
			out.add(new String[] { "PayorID", "CHAR", "60", "10" });
			out.add(new String[] { "RunDate", "CHAR", "120", "10" });
			out.add(new String[] { "Provider", "CHAR", "100", "10" });
			out.add(new String[] { "Payor", "CHAR", "80", "10" });
		} else if (t == ReportType.BILLING) {
			out.add(new String[] { "Items", "INT", "25" });
			out.add(new String[] { "Unpaid", "FLOAT", "25" });
		} else if (t == ReportType.AUTHSUMMARY) {
			// Seven rows for six body FLOAT columns: Auths is added first, and Weekly sits between
			// Granted and Used, where the body has Hrs/Week.
			out.add(new String[] { "Auths", "INT", "25" });
			out.add(new String[] { "Proposed", "FLOAT", "25" });
			out.add(new String[] { "Granted", "FLOAT", "25" });
			out.add(new String[] { "Weekly", "FLOAT", "25" });
			out.add(new String[] { "Used", "FLOAT", "25" });
			out.add(new String[] { "Unused", "FLOAT", "25" });
			out.add(new String[] { "Util", "FLOAT", "25" });
		} else if (t == ReportType.CISUMMARY) {
			out.add(new String[] { "Items", "INT", "25" });
			out.add(new String[] { "Units", "FLOAT", "25" });
			out.add(new String[] { "Paid", "FLOAT", "25" });
			out.add(new String[] { "Adjust", "FLOAT", "25" });
			out.add(new String[] { "Pend", "FLOAT", "25" });
		} else if (t == ReportType.CIDETAILED) {
			out.add(new String[] { "Units", "FLOAT", "25" });
			out.add(new String[] { "Paid", "FLOAT", "25" });
			out.add(new String[] { "Adjust", "FLOAT", "25" });
			out.add(new String[] { "Pend", "FLOAT", "25" });
		} else if (t == ReportType.PAYROLLDETAILED) {
			out.add(new String[] { "PayDur", "FLOAT", "25" });
			out.add(new String[] { "PayUnits", "FLOAT", "25" });
			out.add(new String[] { "PayAmt", "FLOAT", "25" });

		} else if (t == ReportType.CLAIMSUMMARY) {
			out.add(new String[] { "Items", "INT", "25" });
			out.add(new String[] { "Paid", "FLOAT", "25" });
			out.add(new String[] { "Adjust", "FLOAT", "25" });
			out.add(new String[] { "Pend", "FLOAT", "25" });
		} else if (t == ReportType.CLAIMDETAILED) {
			out.add(new String[] { "Paid", "FLOAT", "25" });
			out.add(new String[] { "Adjust", "FLOAT", "25" });
			out.add(new String[] { "Pend", "FLOAT", "25" });
		} else if (t == ReportType.VIEWBILLING) {
			// VIEWBILLING's footer mixes lengths: the CHAR Payor row has four strings, and the
			// three count and amount rows have three.
			out.add(new String[] { "Payor", "CHAR", "120", "20" });
			out.add(new String[] { "Batches", "INT", "25" });
			out.add(new String[] { "Items", "INT", "25" });
			out.add(new String[] { "Due", "FLOAT", "25" });
		} else if (t == ReportType.AUTHDETAILED) {
			out.add(new String[] { "Proposed", "FLOAT", "25" });
			out.add(new String[] { "Granted", "FLOAT", "25" });
			out.add(new String[] { "Used", "FLOAT", "25" });
			out.add(new String[] { "Unused", "FLOAT", "25" });
		} else if (t == ReportType.CIAGING) {
			out.add(new String[] { "Items", "INT", "25" });
			out.add(new String[] { "30Days", "FLOAT", "25" });
			out.add(new String[] { "60Days", "FLOAT", "25" });
			out.add(new String[] { "90Days", "FLOAT", "25" });
			out.add(new String[] { "120Days", "FLOAT", "25" });
			out.add(new String[] { "120+Days", "FLOAT", "25" });
			out.add(new String[] { "Total", "FLOAT", "25" });
		} else if (t == ReportType.PAYROLL2) {
			out.add(new String[] { "Days", "INT", "25" });
			out.add(new String[] { "Items", "INT", "25" });
			out.add(new String[] { "Amount", "FLOAT", "25" });
		} else if (t == ReportType.CLAIMITEMRESULT) {
			out.add(new String[] { "Amount", "FLOAT", "25" });
		} else if (t == ReportType.PAYSCALERATES) {
			// This is the only footer that leads with INTKEY rows. Of its eight four-string rows,
			// only Payscale and Rate share names with the PAYSCALERATES body.
			out.add(new String[] { "PSID", "INTKEY", "80", "10" });
			out.add(new String[] { "PID", "INTKEY", "80", "10" });
			out.add(new String[] { "SID", "INTKEY", "80", "10" });
			out.add(new String[] { "Payscale", "CHAR", "180", "20" });
			out.add(new String[] { "Payor", "CHAR", "180", "20" });
			out.add(new String[] { "Service", "CHAR", "540", "54" });
			out.add(new String[] { "Code", "CHAR", "180", "20" });
			out.add(new String[] { "Rate", "FLOAT", "180", "20" });
		} else if (t == ReportType.CDC) {
			out.add(new String[] { "APSCDC", "INT", "25" });
		}

		return out;
	}

	/**
	 * Each constant holds an id, a separate sort key, a display text returned by toString and a
	 * footer flag. As declared, the ids equal the declaration positions 0 to 43, and the sort keys
	 * are a rearrangement of 0 to 43, so both are unique. Because toString is overridden,
	 * Enum.valueOf must be given the constant name, such as DOUBLEBILL, not its text
	 * "NoteDoubleBill".
	 */
	public enum ReportType {
		NOTESUMMARY(0, 10, "NoteSummary", true), NOTEDETAILED(1, 9,
				"NoteDetail", true), NOTEDETAILEDADMIN(2, 23,
				"NoteDetailAdmin", true), RA(3, 18, "RA", true), DOUBLEBILL(4, 7,
				"NoteDoubleBill", true), ELIGIBILITY(5, 2, "Eligibility", false),
				/**
				 * Arguments are id, sort key, text and footer flag. For example, VIEWRA has id 6,
				 * sort key 24 (so it is 25th in getRunnable) and footer rows.
				 */
				VIEWRA(6, 24, "ViewRA", true), BILLING(7, 17,
						"Billing", true), NOTEBARCODE(8, 8, "NoteBarCode", false),
				PRIORAUTH(9, 4, "PriorAuth", false), AUTHSUMMARY(10, 6,
						"AuthSummary", true), CISUMMARY(11, 16,
						"ClaimItemSummary", true), CIDETAILED(12, 14,
						"ClaimItemDetail", true), PAYROLLDETAILED(13, 20,
						"PayrollDetail", true), CLAIMSUMMARY(14, 12,
						"ClaimSummary", true), CLAIMDETAILED(15, 11,
						"ClaimDetail", true), VIEWBILLING(16, 25,
						"ViewBilling", true), PATIENT(17, 0, "Patient", false), AUTHDETAILED(
								18, 5, "AuthDetail", true), THERAPIST(19, 26, "Therapist",
										false), USER(20, 27, "User", false), FACILITY(21, 28,
												"Facility", false), CIAGING(22, 13,
												"ClaimItemAging", true), PATIENTAGING(23, 1,
														"PatientAging", false), PAYORRATES(24, 29,
																"PayorRates", false), PAYROLL2(25, 19, "Payroll",
																		true), CLAIMITEMRESULT(26, 15, "ClaimItemResult",
																				true), PAYSCALERATES(27, 30, "PayscaleRates",
																						true), RETAILRATES(28, 31, "RetailRates",
																								false), CDC(29, 3, "CDC",
																										true), CLIENT(30, 21, "Client",
																												false), CASHINVOICE(31, 22, "CashInvoice",
																														false), CASHPAYMENT(32, 32, "CashPayment",
																																false), HISTORICALDATASUMMARY(33, 33,
																																		"HistoricalSummary", false), HISTORICALDATADETAILED(
																																				34, 34,
																																				"HistoricalDetailed",
																																				false), HISTORICALPATIENT(35,
																																						35,
																																						"HistoricalPatient",
																																						false), HISTORICALCODEGROUP(
																																								36,
																																								36,
																																								"HistoricalCodeGroup",
																																								false), LOT(37, 37,
																																										"LetterOfTerm", false), LOC(
																																												38, 38,
																																												"LetterOfCollab",
																																												false), PATERM(
																																														39, 39,
																																														"PATermination",
																																														false), DMHNOTE(
																																																40, 40, "DMHNotices",
																																																false), TPSREPORT(41,
																																																		41,
																																																		"TPSReport",
																																																		false), SERVICELOCATION(42, 42, "ServiceLocation", false),
																																																		/**
																																																		 * From CASHPAYMENT onward, id and sort key are equal
																																																		 * (32 to 43), so these types sort in declaration
																																																		 * order at the end of getRunnable.
																																																		 */
																																																		NOTEREJECT(43, 43, "NoteReject", false);

		/**
		 * Matched by the int overloads and collected by getFooterTypes. It is separate from
		 * Enum.ordinal(), though the two are equal for the declared constants.
		 */
		private int _id;
		/**
		 * Sort key used only by getRunnable. Despite its name, it is independent of declaration
		 * position: PATIENT has 0 although it is declared 18th.
		 */
		private int _ordinal;
		/**
		 * Returned by toString, and so by getTypeDescs.
		 */
		private String _desc;
		/**
		 * Read by getFooterTypes. It is true for exactly the types that getR2Struct gives rows.
		 */
		private boolean _hasFooter;

		ReportType(int id, int ordinal, String desc, boolean hasFooter) {
			_id = id;
			_ordinal = ordinal;
			_desc = desc;
			_hasFooter = hasFooter;
		}

		public int getId() {
			return _id;
		}

		public int getOrdinal() {
			return _ordinal;
		}

		public boolean hasFooter() {
			return _hasFooter;
		}

		/**
		 * Returns the display text instead of the constant name, which also changes how constants
		 * appear in string concatenation and printing.
		 */
		public String toString() {
			return _desc;
		}
	}
}
