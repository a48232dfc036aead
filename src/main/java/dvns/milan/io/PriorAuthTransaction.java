/*
 * Static calls that exchange prior authorization data with the server over an HTTPComm. Each call
 * names itself with version 1 through getOutput and writes its arguments. Only then does it take
 * the input and check the reply header before reading. get turns a zero-terminated stream of
 * records into PriorAuth objects: it resolves each numeric reference against the lists passed in
 * or the Session's lookups, links parents through records read earlier, and then refreshes each
 * result with further server calls. getLatest builds an unsaved draft from a reply plus the cached
 * Chart, while addComment and checkGoals send a few values and read back at most one string.
 */
package dvns.milan.io;

import dvns.data.CustomTimeZone;
import dvns.data.Gender;
import dvns.milan.data.APSName;
import dvns.milan.data.ASI;
import dvns.milan.data.Addendum;
import dvns.milan.data.Authorization;
import dvns.milan.data.Basic1;
import dvns.milan.data.Basic2;
import dvns.milan.data.CAR;
import dvns.milan.data.Chart;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.PALevel;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.ProgramType;
import dvns.milan.data.Residence;
import dvns.milan.data.Session;
import dvns.milan.data.TFC;
import dvns.milan.data.Testing;
import dvns.milan.data.User;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class PriorAuthTransaction extends Transaction
{
	/**
	 * Sends the patient id and reads records until an id of 0. Every field is read by position, so
	 * the read order below must match the server's write order exactly; one extra or missing read
	 * shifts every later field of that record and all that follow.
	 */
	public static List<PriorAuth> get(Session session, HTTPComm comm, Patient patient, Map<Integer, List<Authorization>> authorizations, List<Diagnosis> diagnoses,
		List<Residence> residences, List<Basic1> basic1s, List<Basic2> basic2s, List<ASI> asis, List<TFC> tfcs, List<CAR> cars, List<Addendum> addendums, List<Testing> tests)
		throws Exception
	{
		Transaction.log("CMH_GetPriorAuths", 1);
		DataOutput out = comm.getOutput("CMH_GetPriorAuths", 1);

		out.writeInt(patient.getId());
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);

		List<PriorAuth> list = new ArrayList<PriorAuth>();
		Map<Integer, PriorAuth> parentMap = new HashMap<Integer, PriorAuth>(); // Populated as we get them, so we've always already got the parents...
		PriorAuth pa;
		int paid;
		Facility region = null;
		Facility facility;
		CustomTimeZone ctz;
		PALevel palevel;
		ProgramType pt;

		// Marks each record built here as coming from the training database; it is passed through
		// as the tr argument.
		boolean tr = false;
		if (session.getDatabase() == Session.Database.TRAINING) tr = true;

		while ((paid = in.readInt()) != 0)
		{
			int sequence = in.readInt();
			int txPlanAuth = in.readInt();
			int txPlanReq = in.readInt();
			// A parent resolves only if it appeared earlier in the stream; an id not yet seen, or
			// 0, gets null from the map and the record is built without a parent.
			PriorAuth parent = parentMap.get(in.readInt());
			ASI asi = IdUtils.find(asis, in.readInt());
			TFC tfc = IdUtils.find(tfcs, in.readInt());
			CAR car = IdUtils.find(cars, in.readInt());
			Addendum addendum = IdUtils.find(addendums, in.readInt());
			Testing testing = IdUtils.find(tests, in.readInt());
			Diagnosis diagnosis = IdUtils.find(diagnoses, in.readInt());
			Basic1 basic1 = IdUtils.find(basic1s, in.readInt());
			Basic2 basic2 = IdUtils.find(basic2s, in.readInt());
			Residence res = IdUtils.find(residences, in.readInt());
			facility = session.getFacility(in.readInt());
			region = session.getFacility(in.readInt());
			User writer = session.getUser(in.readInt());
			User contact = session.getUser(in.readInt());
			Payor payor = session.getPayor(in.readInt());
			int revisionId = in.readInt();
			// Enum values arrive 1-based: a wire value of 1 selects values()[0] and 2 selects
			// values()[1], while 0 would index -1 and throw ArrayIndexOutOfBoundsException.
			PriorAuth.PAType patype = PriorAuth.PAType.values()[in.readInt()-1];
			PriorAuth.PAStatus pastatus = PriorAuth.PAStatus.values()[in.readInt()-1];
			PriorAuth.PALength palength = PriorAuth.PALength.values()[in.readInt()-1];
			pt = session.getProgramType(in.readInt());
			palevel = session.getPALevel(in.readInt());
			Gender gender = Gender.values()[in.readInt()-1];
			// Read only to keep the stream aligned with the fields that follow.
			in.readInt(); // not used
			int uploadId = in.readInt();
			int setid_facility = in.readInt();
			int setid_region = in.readInt();
			int setid_patient = in.readInt();
			// The effective time zone is read first, then the created one.
			int tzid_effective = in.readInt();
			// This is the created zone; the created timestamp below is parsed in it, while the
			// effective timestamp uses the zone read just before.
			ctz = session.getTimeZoneById(in.readInt());
			CustomTimeZone tzFacility = session.getTimeZoneById(tzid_effective);
			APSName names = new APSName(in);
			String ssn = in.readUTF();
			String caseMan = in.readUTF();
			String comments = in.readUTF();
			String submitComments = in.readUTF();
			String internalComments = in.readUTF();
			LocalDate dob = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate issue = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate psyDate = DateUtils.UTF2LocalDate(in.readUTF());
			DateTime created = DateUtils.UTF2DateTime(in.readUTF(), ctz.getZone());
			DateTime effective = DateUtils.UTF2DateTime(in.readUTF(), tzFacility.getZone());

			LocalDate onset = DateUtils.UTF2LocalDate(in.readUTF());
			LocalDate exprDate = DateUtils.UTF2LocalDate(in.readUTF());
			boolean sigVerbal = in.readBoolean();
			boolean deleted = in.readBoolean();
			FacilityPayorSet p_fps = null;
			
			// The last matching set wins if several cover the effective date; a set id of 0 or less
			// leaves it null.
			for (FacilityPayorSet fps : session.getFacilityPayorSets()) {
				if (setid_facility > 0 && fps != null && payor != null && fps.getSet() == setid_facility && fps.getPayor() == payor && fps.getFacility() == facility.getId() && DateUtils.between(effective.toLocalDate(), fps.getEffective(), fps.getExpires())) {
					p_fps = fps;
				}
			}
			
			FacilityPayorSet r_fps = null;
			for (FacilityPayorSet fps : session.getFacilityPayorSets()) {
				// Same match as above but against the region, valid on the effective date.
				if (setid_region > 0 && fps != null && payor != null && fps.getFacility() == region.getId() && fps.getSet() == setid_region && fps.getPayor() == payor && DateUtils.between(effective.toLocalDate(), fps.getEffective(), fps.getExpires())) {
					r_fps = fps;
				}
			}
			
			// Patient payor set with the given set id that is valid on the effective date
			PatientPayorSet pps = null;
			for (PatientPayorSet p : session.getPatientPayorSets()) {
				// Unlike the two facility matches, the payor is compared here by id, and the set
				// must also belong to this patient.
				if (setid_patient > 0 && p != null && payor != null && p.getPatient() == patient.getId() && p.getSet() == setid_patient && p.getPayor().getId() == payor.getId() && DateUtils.between(effective.toLocalDate(), p.getEffective(), p.getExpires())) {
					pps = p;
				}
			}
			
			// The revision id is also 1-based and is converted only after the whole record is read.
			PriorAuth.PARevision revision = PriorAuth.PARevision.values()[revisionId-1];
			// The trailing 0 fills the same argument that getLatest fills from its level
			// parameter.
			pa = new PriorAuth(paid, sequence, txPlanAuth, txPlanReq, uploadId, ctz, tzFacility, dob, issue, effective, onset, psyDate, created,
				exprDate, comments, submitComments, internalComments, ssn, palength, payor, pt, patype, palevel, facility, writer, contact, parent,
				diagnosis, res, pastatus, sigVerbal, deleted, names, gender, pps, p_fps, caseMan, revision, region, r_fps, basic1, basic2, car, asi, tfc, addendum, testing, patient, tr, 0);
			list.add(pa);
			// Stored only after construction, so a record can name as parent any record already
			// read, but never itself or a later one.
			parentMap.put(paid, pa);
		}
		// Sorting waits until after the loop because parent lookup depended on stream order, not
		// id order.
		Collections.sort(list, new IdUtils.OrderById());
		// Each refresh uses the same comm and starts only after this reply has been read to its
		// end marker.
		for (PriorAuth pr : list) pr.refreshAuthorizationDetails(session, comm);
		return list;
	}

	/**
	 * Builds a new prior auth draft from the patient's latest chart data, or returns null if the server has none.
	 * A level of 27 gives a one-day length and program type 28.
	 */
	public static PriorAuth getLatest(Payor payor, Session session, Chart cache, int sequence, 
		PriorAuth.PAType type, int level, String submitComments, MilanIO io)
		throws Exception
	{
		Transaction.log("Milan_GetLatestPADraft", 1);
		HTTPComm comm = io.getComm();
		DataOutput out = comm.getOutput("Milan_GetLatestPADraft", 1);
		Patient patient = cache.getPatient();
		out.writeInt(patient.getId());
		out.writeInt(payor.getId());
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
		// A value of 1 means the server returned draft data; any other value skips the block and
		// the method returns null.
		int yes = in.readInt();
		PriorAuth pa = null;
		CustomTimeZone ctz = null;
		PALevel palevel;
		boolean tr = false;
		if (session.getDatabase() == Session.Database.TRAINING) tr = true;
		if (yes == 1)
		{
			boolean sigVerbal;
			int basic1 = -1;
			int residence = -1;
			int diagnosis = -1;
			Payor r_payor = payor;
			Facility fac = null;
			User dest = null;
			PriorAuth parent = null;
			LocalDate issue = null;
			LocalDate onset = null;

			basic1 = in.readInt();
			residence = in.readInt();
			Basic1 b1 = IdUtils.find(cache.getBasic1s(), basic1);
			Residence r1 = IdUtils.find(cache.getResidences(), residence);
			diagnosis = in.readInt();
			Diagnosis d1 = IdUtils.find(cache.getDiagnoses(), diagnosis);
			Basic2 b2 = IdUtils.find(cache.getBasic2s(), in.readInt());
			CAR c1 = IdUtils.find(cache.getCARs(), in.readInt());
			// 0 selects the session's current user, and any other value is looked up as a user id;
			// the same user becomes both writer and contact.
			int QA = in.readInt();
			if (QA == 0) dest = session.getUser();
			else dest = session.getUser(QA);

			PriorAuth.PALength length = PriorAuth.PALength.THREE_M;
			if (level == 27) {
				length = PriorAuth.PALength.ONE_D;
			}

			int facilityId = in.readInt();
			fac = session.getFacility(facilityId);
			// Aborts the draft when the facility id does not resolve in the session.
			if (fac == null) throw new Exception("No current facility found, check Patient Facility Dates");
			
			int tzid_created = in.readInt();
			ctz = session.getTimeZoneById(tzid_created);
			issue = DateUtils.parseLocalDate(in.readUTF());

			// A missing issue date or the LOCALTIMEBEGINS sentinel is replaced by today, and the
			// facility payor set is then chosen for that date.
			if (issue == null || issue.equals(DateUtils.LOCALTIMEBEGINS)) issue = new LocalDate();
			FacilityPayorSet p_fps = session.getFacilityPayorSet(fac, payor, issue);
			
			// The primary patient payor set is taken for today, which can differ from an older
			// issue date.
			PatientPayorSet pps = session.getPrimaryPayorSet(patient, new LocalDate());
			
			// The level lookup is fixed at 18 whatever level is passed; only the length and the
			// program type depend on it.
			palevel = session.getPALevel(18);
			APSName names = patient.getNName();
			parent = null;
			sigVerbal = false;
			
			ProgramType pt2 = null;
			if (level == 27) {
				pt2 = session.getProgramType(28);
			} else {
				pt2 = session.getProgramType(27);
			}

			// Ids of 0 mark the draft as unsaved. Both zones are the created zone and effective is
			// now in that zone, but created is now in the user's own zone. The facility doubles as
			// region and its payor set as the region set, while expiration, revision and the ASI,
			// TFC, addendum and testing links start null.
			pa = new PriorAuth(0, sequence, 0, 0, 0, ctz, ctz, patient.getDoB(), issue, new DateTime(ctz.getZone()), onset, new LocalDate(), new DateTime(session.getUserCustomTZ().getZone()), null, "", submitComments, "", patient.getSSN(), 
					length, r_payor, pt2, type, palevel, fac, dest, dest, parent, d1, r1, PriorAuth.PAStatus.SUBMITTED, sigVerbal, false, names, patient.getGender(), pps, p_fps, 
					"", null, fac, p_fps, b1, b2, c1, null, null, null, null, patient, tr, level);
		}
		return pa;
	}

	/**
	 * Sends the prior auth id and the comment text; the reply carries only the header, so nothing
	 * further is read.
	 */
	public static void addComment(Session session, PriorAuth pa, String comment, MilanIO io) throws Exception
	{
		Transaction.log("Milan_AddPAComment", 1);
		HTTPComm comm = io.getComm();
		DataOutput out = comm.getOutput("Milan_AddPAComment", 1);
		out.writeInt(pa.getId());
		out.writeUTF(comment);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
	}

	// Asks the server about unused goals and returns its message
	public static String checkGoals(Session session, int pid, int activedx, MilanIO io)
		throws Exception
	{
		String m = "";
		DataOutput out;
		DataInput in;

		Transaction.log("Milan_CheckUnusedGoals", 1);
		HTTPComm comm = io.getComm();
		out = comm.getOutput("Milan_CheckUnusedGoals", 1);
		out.writeInt(pid);
		out.writeInt(activedx);
		in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
		// The reply holds one string after the header, returned unchanged, so the empty initial
		// value of m is always replaced.
		m = in.readUTF();
		return m;
	}
}
