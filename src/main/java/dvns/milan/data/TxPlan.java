/*
 * Models a treatment plan for a payor: internal comments, an interpretive summary, problems that
 * carry objectives, and treatment detail rows. getTxServices and getApproaches walk each problem's
 * objectives to collect services and methods. validate and validateForPA check text limits and
 * structure, and four payor ids follow their own rules in both. send adds the plan as new when its
 * id is 0 and otherwise replaces the problems of the stored plan, then keeps the id the server
 * returns; setPayor clears the id, so the next send adds the plan again.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.Validator;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

public class TxPlan implements Id, Serializable {

	public TxPlan(int id, Payor payor, LocalDate effective, String intComments, String interpSummary, List<Problem> problems, List<TxDetail> txDetails, boolean needSync) {
		_id = id;
		_payor = payor;
		_effective = effective;
		_intComments = intComments;
		_interpSummary = interpSummary;
		// problems must not be null, since Collections.unmodifiableList rejects null; the view
		// still reflects later changes made to the caller's list.
		_problems = Collections.unmodifiableList(problems);
		_needSync = needSync;
		// A null detail list becomes an empty one, so getTxDetails never returns null.
		if (txDetails == null)
			_txDetails = new ArrayList<TxDetail>();
		else
			_txDetails = Collections.unmodifiableList(txDetails);
	}

	public int getId() { return _id; }
	public LocalDate getEffective() { return _effective; }
	public Payor getPayor() { return _payor; }
	public String getIntComments() { return _intComments; }
	public String getInterpSummary() { return _interpSummary; }
	public List<Problem> getProblems() { return _problems; }
	public List<TxDetail> getTxDetails() { return _txDetails; }

	/**
	 * Obtain the set of unique TxServices (id above 1) for this Therapy Plan.
	 * 
	 * @return the unique Set of TxService
	 */
	public Set<TxService>getTxServices() {

		// Services with id 1 or below are skipped, and the set drops duplicates according to
		// TxService's equals.
		Set<TxService> txServices = new HashSet<TxService>();
		
		for (Problem problem : _problems)
			for (Objective objective : problem.getObjectives())
				if (objective.getTxService().getId() > 1)
					txServices.add(objective.getTxService());
		
		return txServices;
	}
	
	/**
	 * Get the clinical treatment method(s) that apply to the specified
	 * treatment service in this therapy plan.  
	 * 
	 * @param regex - pattern the treatment service name must match
	 * 
	 * @return the methods separated by ", "
	 */
	public String getApproaches(String regex) {

		// Methods with id 1 are skipped, and the service name must match regex as a whole string.
		Set<Lookup> methods = new HashSet<Lookup>();
		
		for (Problem problem : _problems)
			for (Objective objective : problem.getObjectives())
				if (objective.getTxMethod().getId() != 1 && objective.getTxService().toString().matches(regex))
					methods.add(objective.getTxMethod());
		
		StringBuffer buffer = new StringBuffer();
		
		// The set gives no fixed order, so the order of methods in the result may vary between
		// calls.
		for (Lookup lookup : methods) {
			if (buffer.length() > 0)
				buffer.append(", ");
			buffer.append(lookup.toString());
		}
		
		return buffer.toString();
	}
	
	/**
	 * The id drops to 0 and the sync flag is raised, so the next send takes the add path.
	 */
	public void setPayor(Payor payor) {
		_payor = payor;
		_id = 0;
		_needSync = true;
	}

	public Object validateForPA(Patient.FullChart fullChart, int payor_id) {

		// Only full charts that are neither NONE nor OPTIONAL, under payors other than the four
		// listed ids, must carry an interpretive summary.
		if (fullChart == Patient.FullChart.NONE || fullChart == Patient.FullChart.OPTIONAL)
			return null;

		if (payor_id == 101 || payor_id == 164 || payor_id == 176 || payor_id == 182)
			return null;

		StringBuffer buffer = new StringBuffer();

		if (Validator.require(_interpSummary, 5000, "Interpretive Summary", buffer))
			return buffer;

		return null;
	}

	/**
	 * Validate that this item is ready to be saved
	 * 
	 * @param taking_assessment - skip validation when true
	 * @param payor_id - payor identifier
	 * 
	 * @return null for success, String for validation error
	 */
	public Object validate(boolean taking_assessment, int payor_id) {

		if (taking_assessment)
			return null;

		StringBuffer buffer = new StringBuffer();

		// Internal comments are only held to the 5000 limit.
		if (Validator.limit(_intComments, 5000, "Internal Comments", buffer))
			return buffer;

		// These four payor ids must have at least one treatment detail.
		if (payor_id == 101 || payor_id == 164 || payor_id == 176 || payor_id == 182) {
			if (_txDetails.size() == 0)
				return "You must add at least one Treatment Detail.";
		}

		if (_problems == null || _problems.size() == 0)
			return "You must add at least one problem.";

		for (Problem problem : _problems) {

			String goal; 

			// Long goals are cut for the message, e.g. a 75-character goal shows its first 60
			// characters followed by "...".
			if (problem.getGoal().length() > 60)
				goal = problem.getGoal().substring(0, 60) + "...";
			else
				goal = problem.getGoal();

			if (problem.getObjectives().size() == 0)
				return "Problem \""+ goal +"\" needs at least one objective.";

			if (problem.getImpairment() == null)
				return "Problem \""+ goal +"\" needs an impairment level.";
		}

		// The same four payors skip the interpretive summary check.
		if (payor_id == 101 || payor_id == 164 || payor_id == 176 || payor_id == 182)
			return null;

		if (Validator.limit(_interpSummary, 5000, "Interpretive Summary", buffer))
			return buffer;

		return null;
	}

	/**
	 * Put our data object to stream for migration across server connection
	 * 
	 * @param user_id - identifier written ahead of the plan data
	 * @param http - communication context
	 * 
	 * @throws Exception for any IO error
	 */
	public boolean send(int user_id, HTTPComm http) throws Exception {

		if (!_needSync)
			return false;

		// A plan with id 0 is added as a whole; any other id only has its problems and details
		// replaced.
		String endpoint = _id == 0 ? "Milan_AddTxPlan" : "Milan_ReplaceTxPlanProblems"; 

		Transaction.log(endpoint, 1, "Send");
		DataOutput out = http.getOutput(endpoint, 1);
		
		out.writeInt(user_id);

		if (_id == 0) {
			out.writeInt(_payor.getId());
			// The effective date is reset to today on each add, and the payor, comments and
			// summary are sent only on this path.
			_effective = new LocalDate();
			out.writeUTF(DateUtils.formatSQLDate(_effective));
			out.writeUTF(_intComments);
			out.writeUTF(_interpSummary);
		}
		else
			out.writeInt(_id);

		// Problems and details are each written as a count followed by the items, so the receiver
		// knows how many to read.
		out.writeInt(_problems.size());
		for (Problem problem : _problems)
			problem.send(out);

		if (_txDetails == null)
			out.writeInt(0);
		else {
			out.writeInt(_txDetails.size());
			for (TxDetail txDetail : _txDetails)
				txDetail.send(out);
		}
		
		// The server's detail code becomes the id, so after a first add, later sends take the
		// replace path.
		_id = Transaction.processReturnHeader(http.getInput(), 1).detailCode;
		_needSync = false;
		
		return true;
	}


	/**
	 * Compare two TxPlans
	 */
	public boolean equals(Object obj) {

		if (obj == this)
			return true;

		if (obj == null)
			return false;

		if (!(obj instanceof TxPlan))
			return false;

		TxPlan txPlan= (TxPlan)obj;

		// The id and effective date are not compared, and the lists must hold equal items in the
		// same order.
		if (!_interpSummary.equals(txPlan._interpSummary))
			return false;

		if (!_intComments.equals(txPlan._intComments))
			return false;

		if (_problems == null && txPlan._problems != null)
			return false;

		if (_problems != null && !_problems.equals(txPlan._problems))
			return false;

		if (_txDetails == null && txPlan._txDetails != null)
			return false;

		if (_txDetails != null && !_txDetails.equals(txPlan._txDetails))
			return false;

		if (!_payor.equals(txPlan._payor))
			return false;

		return true;
	}

	/**
	 * The hash uses only the interpretive summary, which equals always compares.
	 */
	public int hashCode() {
		return _interpSummary == null ? 0 : _interpSummary.hashCode();
	}

	private int _id;
	private Payor _payor;
	private LocalDate _effective;
	private String _interpSummary;
	private String _intComments;
	private List<Problem> _problems;
	private List<TxDetail> _txDetails;
	private boolean _needSync;
}
