/*
 * Loads every clinical record for one patient from the server in the constructor and keeps them as
 * lists. It answers lookups over those lists, such as the prior authorization covering a date, a
 * PA number, a guardian name or whether an editor tab is shown. It also runs the chart review and
 * QA workflow and writes changes back through send. Load order matters: prior auths take the form
 * lists, and PA extras and the review take the prior auths. The shared _payor field is set in the
 * constructor, replaced by showTxPlanTab, and read by send to choose fallback records.
 */
package dvns.milan.data;

import dvns.gui.MsgDlg;
import dvns.milan.data.PriorAuth.PAStatus;
import dvns.milan.data.PriorAuth.PAType;
import dvns.milan.editors.ChartPanel;
import dvns.milan.editors.Editor;
import dvns.milan.io.ASITransaction;
import dvns.milan.io.AddendumTransaction;
import dvns.milan.io.Basic1Transaction;
import dvns.milan.io.Basic2Transaction;
import dvns.milan.io.CARTransaction;
import dvns.milan.io.DiagnosisTransaction;
import dvns.milan.io.LOTLOCTransaction;
import dvns.milan.io.MilanIO;
import dvns.milan.io.PriorAuthTransaction;
import dvns.milan.io.ReferralsTransaction;
import dvns.milan.io.ResidenceTransaction;
import dvns.milan.io.ServiceTransaction;
import dvns.milan.io.TFCTransaction;
import dvns.milan.io.TestingTransaction;
import dvns.milan.io.TxPlanTransaction;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Serializable snapshot of one patient's chart; identity, hashing and toString all come from the
 * patient alone.
 */
public class Chart implements Serializable {
  private Patient _patient;
  private Payor _payor;
  private List<Residence> _residence;
  private List<Diagnosis> _diagnosis;
  private List<TxPlan> _txPlan;
  private List<Service> _services;
  private List<PriorAuth> _priorAuth;
  private List<Basic1> _basic1;
  private List<Basic2> _basic2;
  private List<CAR> _car;
  private List<Addendum> _addendum;
  private List<Testing> _testing;
  private List<ASI> _asi;
  private List<TFC> _tfc;
  private List<PAExtra> _paExtras;
  private ChartReview.Info _review;
  /**
   * These three referral lists start empty but are replaced by the constructor's
   * ReferralsTransaction results.
   */
  private List<Referral> _referrals = new ArrayList<Referral>();
  private List<ReferralExternal> _extReferrals = new ArrayList<ReferralExternal>();
  private List<ReferralReleaseLogEntry> _refRelLog = new ArrayList<ReferralReleaseLogEntry>();
  private List<LetterOfCollab> _locs;
  private List<LetterOfTerm> _lots;
  private List<PATermination> _pats;
  private List<LOTLOCNote> _notes;
  
  /**
   * Throws before any loading when patient is null. Every list is then fetched from the server
   * through comm, so one failing transaction aborts construction.
   */
  public Chart(Session session, HTTPComm comm, Patient patient, boolean includePastServices)
      throws Exception {
    Map map = null;
    int serviceRange = 1;

    if (patient == null)
      throw new Exception("Unable to access patient chart!");

    int patientId = patient.getId();

    // get the current primary payor
    PatientPayorSet pps = session.getPrimaryPayorSet(patient, new LocalDate());
    if (pps == null)
      pps = session.getPrimaryPayorSet(patient);
    _payor = pps.getPayor();

    // ServiceTransaction receives a range of 1 by default or 7 when past services are requested.
    if (includePastServices)
      serviceRange = 7;

    _patient = patient;
    _diagnosis = DiagnosisTransaction.get(patientId, comm, session);
    _residence = ResidenceTransaction.get(patientId, comm, session);
    _txPlan =
        TxPlanTransaction.get(patientId, session.getTxServices(), session.getTxMethods(),
            session.getSkillAreas(), comm, session);
    _referrals = ReferralsTransaction.getReferrals(patientId, comm);
    _extReferrals = ReferralsTransaction.getExtReferrals(patientId, comm);
    _refRelLog = ReferralsTransaction.getEntries(patientId, comm);
    _basic1 = Basic1Transaction.get(session, _patient, comm);
    _basic2 = Basic2Transaction.get(patientId, comm, session);
    _asi = ASITransaction.get(patientId, comm, session);
    _tfc = TFCTransaction.get(patientId, comm, session);
    _car = CARTransaction.get(patientId, comm, session);
    _addendum = AddendumTransaction.get(patientId, comm, session);
    _testing = TestingTransaction.get(patientId, comm, session);
    // Receives the partly built chart; at this point _priorAuth, _paExtras, _review and the
    // LOT/LOC lists are still null, so only fields assigned above are filled in.
    _services = ServiceTransaction.get(session, this, comm, serviceRange);
    // Must follow the loads above because it receives the diagnosis, residence and form lists; map
    // is still null here.
    _priorAuth =
        PriorAuthTransaction.get(session, comm, patient, map, _diagnosis, _residence, _basic1,
            _basic2, _asi, _tfc, _car, _addendum, _testing);
    // PA extras and the review are both loaded against _priorAuth, so they must come after it.
    _paExtras = PAExtra.load(patientId, _priorAuth, comm, session);
    _review = ChartReview.load(patientId, session, _priorAuth, comm);
    // The LOT/LOC lists load last and receive the fully populated chart.
    _locs = LOTLOCTransaction.getLOCs(this, session, comm, _patient);
    _lots = LOTLOCTransaction.getLOTs(this, session, comm, _patient);
    _pats = LOTLOCTransaction.getPATs(this, session, comm, _patient);
    _notes = LOTLOCTransaction.getLOTLOCNotes(this, session, comm, _patient);
  }

  public Patient getPatient() {
    return _patient;
  }

  public Payor getPayor() {
    return _payor;
  }

  public List<PriorAuth> getPAs() {
    return _priorAuth;
  }

  public List<Residence> getResidences() {
    return _residence;
  }

  public List<Diagnosis> getDiagnoses() {
    return _diagnosis;
  }

  public List<Basic1> getBasic1s() {
    return _basic1;
  }

  public List<Basic2> getBasic2s() {
    return _basic2;
  }

  public List<CAR> getCARs() {
    return _car;
  }

  public List<Addendum> getAddendums() {
    return _addendum;
  }

  public List<Testing> getTestings() {
    return _testing;
  }

  public List<ASI> getASIs() {
    return _asi;
  }

  public List<TFC> getTFCs() {
    return _tfc;
  }

  public List<PAExtra> getPAExtras() {
    return _paExtras;
  }

  public List<TxPlan> getTxPlans() {
    return _txPlan;
  }

  public List<LetterOfCollab> getLOCs() {
    return _locs;
  }

  public List<LetterOfTerm> getLOTs() {
    return _lots;
  }

  public List<PATermination> getPATs() {
    return _pats;
  }

  public List<LOTLOCNote> getLOTLOCNotes() {
    return _notes;
  }

  public List<Referral> getReferrals() {
    return _referrals;
  }

  public List<ReferralExternal> getExtReferrals() {
    return _extReferrals;
  }

  public List<Service> getServices() {
    return _services;
  }

  /**
   * Get list of services
   * 
   * @param excludeDefunct -- if true, omit services that are defunct or deleted
   */
  public List<Service> getServices(boolean excludeDefunct) {
    if (excludeDefunct) {
      List<Service> withoutDefuncts = new ArrayList<Service>();

      for (Service item : _services) {
        if ((item.getCurrent().getStatus() != ServiceSequence.Status.DEFUNCT)
            && (item.getCurrent().getStatus() != ServiceSequence.Status.DELETED))
          withoutDefuncts.add(item); // add to list only if not defunct or deleted
      }
      return withoutDefuncts;
      
    } else {
      return _services;
    }
  }

  /**
   * Despite its name, returns the last plan in list order whose payor equals the argument, not the
   * highest id, or null when none match.
   */
  public TxPlan getMaxTxPlanForPayor(Payor payor) {
    TxPlan max = null;

    for (TxPlan txPlan : _txPlan) {
      if (txPlan.getPayor().equals(payor))
        max = txPlan;
    }

    return max;
  }

  public List<ReferralReleaseLogEntry> getReferralReleaseLog() {
    return _refRelLog;
  }

  /**
   * @return the _review
   */
  public ChartReview.Info getReviewInfo() {
    return _review;
  }

  public TxPlan getTxPlan(int txPlanId) {
    return IdUtils.find(_txPlan, txPlanId);
  }

  public PriorAuth getPriorAuth(int priorAuthId) {
    return IdUtils.find(_priorAuth, priorAuthId);
  }

  public LetterOfCollab getLOC(int id) {
    return IdUtils.find(_locs, id);
  }

  public LetterOfTerm getLOT(int id) {
    return IdUtils.find(_lots, id);
  }
  
  public PATermination getPAT(int id) {
    return IdUtils.find(_pats, id);
  }
  
  public LOTLOCNote getLOTLOCNote(int id) {
    return IdUtils.find(_notes, id);
  }

  /**
   * Returns null when either list is absent or the id is 0. When several extras point at the same
   * PA, the last one in the list wins.
   */
  public PAExtra getPAExtraFromPA(int priorAuthId) {
    PAExtra result = null;

    if (_paExtras == null || _priorAuth == null || priorAuthId == 0)
      return result; // nothing to search

    for (PAExtra paExtra : _paExtras)
      if ((paExtra.getPriorAuth() != null) && (paExtra.getPriorAuth().getId() == priorAuthId))
        result = paExtra;

    return result;
  }

  /**
   * Same search as getPAExtraFromPA, but it keeps only extras of type CDC, again taking the last
   * match.
   */
  public PAExtra getPAExtraCDCFromPA(int priorAuthId) {
    PAExtra result = null;

    if (_paExtras == null || _priorAuth == null || priorAuthId == 0)
      return result; // nothing to search

    for (PAExtra paExtra : _paExtras)
      if ((paExtra.getPriorAuth() != null) && (paExtra.getPriorAuth().getId() == priorAuthId))
        if (paExtra.getType() == PAExtra.Type.CDC)
          result = paExtra;

    return result;
  }

  /**
   * Walks _basic1 from the end, so the last record for the payor supplies the name. An empty
   * string comes back when there is no record, no list or no payor.
   */
  public String getGuardianName(Payor payor) {
    Basic1 basic1 = null;

    // get basic1 for given payor
    if ((_basic1 != null) && (_basic1.size() > 0) && (payor != null)) {
      for (int index = _basic1.size() - 1; index >= 0; index--) {
        if (_basic1.get(index).getPayor().equals(payor)) {
          basic1 = _basic1.get(index);
          break;
        }
      }
    }

    return (basic1 == null) ? "" : basic1.getGuardianName();
  }

  public int hashCode() {
    return _patient.hashCode();
  }

  /**
   * Get name of patient to which this chart pertains
   */
  public String toString() {
    return _patient.toString();
  }

  /**
   * Two charts are equal whenever their patients are equal, whatever records each has loaded; this
   * matches hashCode.
   */
  public boolean equals(Chart chart) {
    boolean result = false;

    if (_patient.equals(chart._patient))
      result = true;

    return result;
  }

  /**
   * Returns the PA number of a qualifying authorization from the PA with the highest id, or an
   * empty string when none qualify. For example, if PAs 5 and 9 both have an approved
   * authorization for the code, payor and date, the number from PA 9 is returned.
   */
  public String getPANumber(Payor payor, LocalDate date, Code code) {
    String text = "";
    int currentId = 0;
    for (PriorAuth pa : _priorAuth) {
      for (Authorization auth : pa.getAuths()) {
        // An exception while checking one authorization is printed and skipped, so the scan goes
        // on with the rest.
        try {
          // Only PAs in DEFUNCT, PREAPPROVED, TERMINATED or FINAL status are searched; all others
          // are skipped.
          if ((pa.getStatus() != PriorAuth.PAStatus.DEFUNCT)
              && (pa.getStatus() != PriorAuth.PAStatus.PREAPPROVED)
              && (pa.getStatus() != PriorAuth.PAStatus.TERMINATED)
              && (pa.getStatus() != PriorAuth.PAStatus.FINAL))
            continue;
          // Payors are matched by id, and the date must fall inside the authorization's closed
          // effective to expiry range.
          if (!auth.getCode().equals(code)
              || auth.getStatus() != Authorization.AuthStatus.APPROVED
              || auth.getPayor().getId() != payor.getId()
              || !(DateUtils.betweenClosed(date, auth.getEffective(), auth.getExpires())))
            continue;
          // Once currentId is nonzero, a later authorization in the same PA does not replace the
          // number, so the first match within that PA wins.
          if (currentId == 0 || pa.getId() > currentId) {
            currentId = pa.getId();
            text = auth.getPANumber();
          }
        } catch (Exception e) {
          System.out.println("Aaack! Blew up processing PA " + pa);
        }
      }
    }
    return text;
  }

  /**
   * The result starts at the current time, so with no PAs, or none effective earlier, the method
   * returns now rather than null.
   */
  public DateTime getInitialPADate() {
    DateTime earliest = new DateTime();

    for (PriorAuth pa : _priorAuth) {
      DateTime paDate = pa.computeEffective();
      if (paDate != null && paDate.isBefore(earliest))
        earliest = paDate;
    }

    return earliest;
  }

  /**
   * Same as the overload, but only PAs whose facility equals the argument are considered; this is
   * an equals comparison, not a reference check.
   */
  public DateTime getInitialPADate(Facility facility) {
    DateTime earliest = new DateTime();

    for (PriorAuth pa : _priorAuth) {
      if (pa.getFacility().equals(facility) ) {
        DateTime paDate = pa.computeEffective();
        if (paDate != null && paDate.isBefore(earliest))
          earliest = paDate;
      }
    }

    return earliest;
  }

  public PriorAuth findPreAuth(Facility facility, DateTime when) {
    return findPreAuth(_priorAuth, facility, when);
  }
  
  /**
   * Picks the highest-id pre-authorization in FINAL, DEFUNCT or PREAPPROVED status whose facility
   * or CM facility is the same object as facility and whose period covers when. It returns null if
   * none match.
   */
  public PriorAuth findPreAuth(List<PriorAuth> auths, Facility facility, DateTime when) {
    PriorAuth max = null;

    for (PriorAuth pa : auths) {

      PAStatus status = pa.getStatus();
      if (status != PAStatus.FINAL && 
          status != PAStatus.DEFUNCT && 
          status != PAStatus.PREAPPROVED) continue;
      
      // A PA whose id is not above the current best is skipped early. The end of the range is the
      // start of the day after expiry, so any time on the expiry day still counts.
      if (((pa.getFacility() != facility) && (pa.getCMFacility() != facility)) 
          || ((max != null) && (pa.getId() <= max.getId())) 
          || (pa.getPAType() != PriorAuth.PAType.PREAUTH) 
          || (pa.getExpires() == null) 
          || !DateUtils.between(when, pa.getEffective(), pa.getExpires().plusDays(1).toDateTimeAtStartOfDay()))
        continue;
      max = pa;
    }

    return max;
  }

  /**
   * Returns the highest-id PA, in FINAL, DEFUNCT, PREAPPROVED or TERMINATED status and tied to the
   * facility by reference, that covers the date; null if none do.
   */
  public PriorAuth findPA(Facility facility, LocalDate when) {
    PriorAuth max = null;

    for (PriorAuth pa : _priorAuth) {
      // first determine effective date -- can be either pre-auth or authorized
      PAStatus status = pa.getStatus();
      if (status != PAStatus.FINAL && status != PAStatus.DEFUNCT
          && status != PAStatus.PREAPPROVED
          && status != PAStatus.TERMINATED)
        continue;
      if ((pa.getFacility() != facility) && (pa.getCMFacility() != facility))
        continue;

      // first contact uses the PA's own dates; otherwise an approved
      // authorization must cover the date
      if (pa.getPAType() == PAType.FIRSTCONTACT) {
        if (!DateUtils.betweenClosed(when, pa.getEffective().toLocalDate(), pa.getExpires()))
          continue;
        if (max == null || pa.getId() > max.getId()) {
          max = pa;
        }
      } else {
        // A PA qualifies if any one approved authorization covers the date; the id comparison
        // stops repeat matches from changing max.
        for (Authorization auth : pa.getAuths()) {
          if (auth.getStatus() != Authorization.AuthStatus.APPROVED)
            continue;
          if (!DateUtils.betweenClosed(when, auth.getEffective(), auth.getExpires()))
            continue;

          if (max == null || pa.getId() > max.getId()) {
            max = pa;
          }
        }
      }
    }

    return max;
  }

  /**
   * Works like findPA without a code, except that the code narrows the authorizations checked.
   */
  public PriorAuth findPA(Facility facility, Code code, LocalDate when) {
    PriorAuth max = null;

    for (PriorAuth pa : _priorAuth) {
      // first determine effective date -- can be either pre-auth or authorized
      PAStatus status = pa.getStatus();
      if (status != PAStatus.FINAL && status != PAStatus.DEFUNCT
          && status != PAStatus.TERMINATED
          && status != PAStatus.PREAPPROVED)
        continue;
      if ((pa.getFacility() != facility) && (pa.getCMFacility() != facility))
        continue;

      // first contact uses the PA's own dates; otherwise an approved
      // authorization must cover the date
      if (pa.getPAType() == PAType.FIRSTCONTACT) {
        if (!DateUtils.betweenClosed(when, pa.getEffective().toLocalDate(), pa.getExpires()))
          continue;
        if (max == null || pa.getId() > max.getId()) {
          max = pa;
        }
      } else {
        for (Authorization auth : pa.getAuths()) {
          // The code filter applies only when a code is given and it carries REQ_AUTH; otherwise
          // any approved authorization covering the date qualifies.
          if ((code != null) && code.getFlag(Code.Flags.REQ_AUTH) && !auth.getCode().equals(code))
            continue;
          if (auth.getStatus() != Authorization.AuthStatus.APPROVED)
            continue;
          if (!DateUtils.betweenClosed(when, auth.getEffective(), auth.getExpires()))
            continue;

          if (max == null || pa.getId() > max.getId()) {
            max = pa;
          }
        }
      }
    }

    return max;
  }
  
  /**
   * Returns null unless a review PA is set, the user holds CLERK or CHARTPAVIEW, and no PA is
   * selected or the selected one is the review PA. Pending reviews take precedence, so "QA" shows
   * only once every review is done.
   */
  public String getReviewLabel(Session session, PriorAuth selectedPA) {
    String label = null;
    if (_review.getPriorAuth() != null && 
        ((session.hasPerm(Session.Perm.CLERK) || session.hasPerm(Session.Perm.CHARTPAVIEW)) &&
         (selectedPA == null || selectedPA.getId() == _review.getPriorAuth().getId()))) {
      if (_review._uncompletedReviews.size() > 0) {
        label = "Review";
      } else if (_review._uncompletedQA != null) {
        label = "QA";
      }
    }
    return label;
  }
  
/** Complete the current review. The provided session is used to identify the therapists
   * that are logged in at the current time as there may be more than one therapist for
   * a given user.
   * 
   * Once all reviews have been completed, the QA review will be automatically started.
   * 
   * @param parent parent window
   * @param session current session
   * @param io IO class to communicate with server
   */
  public void review(ChartPanel parent, Session session, MilanIO io) {
    Therapist qa = null;
    LocalDate when = new LocalDate();
    
    // see if a review has started
    boolean reviewInProgress = _review._uncompletedReviews.size() > 0;
    if (!reviewInProgress && _review._uncompletedQA == null) {
      MsgDlg.showError(parent, "No review in process.");
      return;
    }
    
    // The TxPlans editor is needed so a finished QA can revert it; without it nothing is
    // completed.
    Editor editor = parent.getEditor("TxPlans");
    if (editor == null) {
      MsgDlg.showError(parent, "Unable to review TxPlan");
      return;
    }

    if (reviewInProgress) {
      int saveCount = 0;
      // One user may map to several therapists, so every pending review that belongs to any of
      // them is completed in this pass.
      for (Therapist therapist : session.getUserTherapists(when)) {
        ChartReview review = _review._uncompletedReviews.get(therapist);
        // see if this therapist has an uncompleted review
        if (review != null) {
          
          // found one. Will need to save data if possible
          if (!parent.checkSaved())
            return;
          
          review.complete();
          _review._uncompletedReviews.remove(therapist);
          saveCount++;
        }
      }
      // When none of the user's therapists had a pending review, the message depends on whether
      // one of them appears in the PA's review list.
      if (saveCount == 0) {
        List<ChartReview> reviews = _review._map.get(_review.getPriorAuth());
        boolean isReviewer = false;
        for (ChartReview review : _review._map.get(_review.getPriorAuth())) {
          for (Therapist therapist : session.getUserTherapists(when)) {
            if (review.getTherapist().equals(therapist)) {
              isReviewer = true; // already reviewed
            }
          }
        }
        if (isReviewer) {
          MsgDlg.showError(parent, "You have already reviewed this chart.");
        } else {
          MsgDlg.showError(parent, "You aren't a reviewer for this chart.");
        }
        return;
      }
      // After the last review is done, the first patient therapist with role QA or BOTH whose
      // expiry is after today becomes the QA, and a QA review is added to the PA's list.
      if (_review._uncompletedReviews.size() == 0) {
        List<ChartReview> reviews = _review._map.get(_review.getPriorAuth());
        // all reviews done, can start QA
        for (PatientTherapist pt : session.getPatientTherapist().get(_patient.getId())) {
          if (!(pt.getRole() == PatientTherapist.Role.QA || pt.getRole() == PatientTherapist.Role.BOTH))
            continue;
          Therapist therapist = pt.getTherapist();
          if (therapist.getExpires().isAfter(new LocalDate())) {
            qa = therapist;
            _review._uncompletedQA = new ChartReview(qa, ChartReview.Role.QA);
            reviews.add(_review._uncompletedQA);
            // If the list holds exactly two entries and the lone reviewer is also the QA, the QA
            // completes at once. For example, reviewer T then QA T gives a list of size 2 with T
            // first, so qa runs without a second visit.
            if (reviews.size() == 2 && reviews.get(0).getTherapist().equals(qa)) {
              qa(editor);
            }
            break;
          }
        }
      }
      // Saves the session quietly once the reviews are completed, whether or not a QA was started.
      io.putSessionQuiet(session);
    } else {
      // QA phase: only a user therapist equal to the pending QA's therapist may complete it, and
      // only after parent.checkSaved() succeeds.
      for (Therapist therapist : session.getUserTherapists(when)) {
        if (!_review._uncompletedQA.getTherapist().equals(therapist))
          continue;
        qa = therapist;
        if (!parent.checkSaved())
          return;
        qa(editor);
        io.putSessionQuiet(session);
        break;
      }
      if (_review._uncompletedQA != null && qa == null) {
        MsgDlg.showError(parent, "You aren't the QA for this chart.");
      }
    }
  }
  
  /**
   * Sets the PA to PROPOSED before clearing the review's PA reference, because the reference is
   * lost after setPriorAuth(null). Afterwards getReviewLabel returns null, and the editor is
   * reverted to reload.
   */
  private void qa(Editor editor) {
    _review._uncompletedQA.complete();
    _review.getPriorAuth().setStatus(PriorAuth.PAStatus.PROPOSED);
    _review._uncompletedQA = null;
    _review.setPriorAuth(null);
    // need to save and re-load
    if (editor != null)
      editor.revert();
  }

  /**
   * Sends only when online and returns the first error message, or null. Unless silent, messages
   * are shown in dialogs of at most 20 each; for example 45 messages give dialogs of 20, 20 and 5.
   */
  public String save(Session session, MilanIO io, boolean silent) throws Exception {
    if (io.isOnline()) {
      List<Object> errors = send(session, io);
      if (!silent && errors != null) {
        int count = 0;
        String saveMessage = "";
        for (Object message : errors) {
          if (count < 20) {
            count++;
            saveMessage += "\n" + (String) message;
          } else {
            MsgDlg.showError(null, saveMessage);
            // the current message starts the next batch
            count = 1;
            saveMessage = "\n" + (String) message;
          }
        }
        if (count > 0)
          MsgDlg.showError(null, saveMessage);
      }
      if (errors != null && errors.size() > 0) {
        return (String) errors.get(0);
      }else{
    	  return null;
      }
    }
    else return null;
  }

  /**
   * Builds fresh arrays on each call; the basic set is the first three names of the full set.
   */
  public String[] getTxPlanTabNames(boolean basicOnly) {
    String[] basicTxPlanTabNames = {"Basic", "Residence", "Diagnosis"};
    String[] txPlanTabNames =
        {"Basic", "Residence", "Diagnosis", "CAR", "BasicCDC", "ASI", "TFC", "Testing", "Addendum",
            "Goals"};

    if (basicOnly)
      return basicTxPlanTabNames;
    else
      return txPlanTabNames;
  }

  /**
   * True only when diagnoses, residences and basic1 records all exist and are non-empty. When
   * false, a NOPARTIAL warning on the patient is also reset to NONE.
   */
  public boolean hasPartial() {
    boolean result = true;

    List<Diagnosis> diagnoses = getDiagnoses();
    if ((diagnoses == null) || (diagnoses.size() == 0))
      result = false;

    List<Residence> residences = getResidences();
    if ((residences == null) || (residences.size() == 0))
      result = false;

    List<Basic1> basic1s = getBasic1s();
    if ((basic1s == null) || (basic1s.size() == 0))
      result = false;

    if (!result && (_patient.getWarning() == Patient.Warning.NOPARTIAL))
      _patient.setWarning(Patient.Warning.NONE);

    return result;
  }

  /*
   * Based on selected PA, patient's programs and payors, should we show a tab?
   */
  public boolean showTxPlanTab(Session session, PriorAuth selectedPA, ChartPanel parent, String tabName,
      Payor defaultPayor) {
    boolean result = false;

    _payor = defaultPayor; // save default payor from session

    // alway allow basic tabs
    if (tabName.equals("Residence") || tabName.equals("Diagnosis") || tabName.equals("Testing")
        || tabName.equals("Goals") || tabName.equals("Basic"))
      return true;

    /*
     * Hard-coded payor ids: CAR and Addendum always, TFC, ASI and BasicCDC never
     */
    if ((defaultPayor.getId() == 101) || (defaultPayor.getId() == 164)
        || (defaultPayor.getId() == 176) || (defaultPayor.getId() == 182)) {
      if (tabName.equals("CAR") || tabName.equals("Addendum"))
        return true;
      else if (tabName.equals("TFC") || tabName.equals("ASI") || tabName.equals("BasicCDC"))
        return false;
    }

    boolean isTFC = false; // patient or PA are for TFC program?
    boolean isDMH = false;
    boolean isEligPayor = false;
    boolean isIPCRC = false; // patient or PA are for residential program?
    boolean isOPCM = false; // patient or PA are for mental health program?
    boolean isOPCD = false;
    boolean isMaint = false;

    // With no PA selected, the flags come from the patient's programs and payor sets; otherwise
    // they come from the PA's program type and main payor.
    if (selectedPA == null) {
      // check current patient
      Patient patient = parent.getChart().getPatient();
      List<Program> programs =
          session.getPatientPrograms(patient.getId(), patient.getDischarged());
      for (Program program : programs) {
        if (program.getProgramType().isTFC())
          isTFC = true;
        if (program.getProgramType().isIPBH() || program.getProgramType().isResidential())
          isIPCRC = true;
        if (program.getProgramType().isIntegrated() || program.getProgramType().isMentalHealth()
            || program.getProgramType().isPsych())
          isOPCM = true;
        if (program.getProgramType().isIntegrated() || program.getProgramType().isSubstanceAbuse())
          isOPCD = true;
        if (program.getProgramType().isMaint())
          isMaint = true;

        // The payor scan sits inside the program loop, so a patient with no programs never sets
        // isDMH or isEligPayor. That does not matter, because the result below needs a program
        // flag anyway.
        for (PatientPayorSet pps : session.getPatientPayorSets(patient)) {
          if ((pps.getPayor().getBillType() == Payor.BillType.OKDMH)
              || (pps.getPayor().getBillType() == Payor.BillType.OKMEDICAID))
            isDMH = true;
          else if ((pps.getPayor().getEligType() == Payor.EligType.OKAETNA)
              || (pps.getPayor().getEligType() == Payor.EligType.OKHUMANA)
              || (pps.getPayor().getEligType() == Payor.EligType.OKCOMPLETE))
            isEligPayor = true;
        }
      }
    } else {
      if (selectedPA.getProgramType().isTFC())
        isTFC = true;
      if (selectedPA.getProgramType().isIPBH() || selectedPA.getProgramType().isResidential())
        isIPCRC = true;
      if (selectedPA.getProgramType().isIntegrated() || selectedPA.getProgramType().isMentalHealth()
          || selectedPA.getProgramType().isPsych())
          isOPCM = true;
        if (selectedPA.getProgramType().isIntegrated() || selectedPA.getProgramType().isSubstanceAbuse())
          isOPCD = true;
        if (selectedPA.getProgramType().isMaint())
          isMaint = true;
      
      if ((selectedPA.getMainPayor().getBillType() == Payor.BillType.OKDMH)
          || (selectedPA.getMainPayor().getBillType() == Payor.BillType.OKMEDICAID))
        isDMH = true;
      else if ((selectedPA.getMainPayor().getEligType() == Payor.EligType.OKAETNA)
          || (selectedPA.getMainPayor().getEligType() == Payor.EligType.OKHUMANA)
          || (selectedPA.getMainPayor().getEligType() == Payor.EligType.OKCOMPLETE))
        isEligPayor = true;
    }

    // No tab past the basic ones is shown without at least one program flag. TFC programs show
    // only TFC among the rest. Others show CAR and ASI, and BasicCDC only with an OK DMH/Medicaid
    // bill type or an eligible payor; for example a substance-abuse patient with OKMEDICAID gets
    // BasicCDC, CAR and ASI but not TFC.
    if ((isOPCM || isOPCD || isIPCRC || isTFC || isMaint)) { 
      if (tabName.equals("Addendum") || tabName.equals("Testing"))
        result = true;
      else if (isTFC) {
        if (tabName.equals("TFC"))
          result = true;
      } else {
        if ((isDMH || isEligPayor) && tabName.equals("BasicCDC"))
          result = true;
        else if (tabName.equals("CAR") || tabName.equals("ASI"))
          result = true;
      }
    }

    return result;
  }
  
  /*
   * Send all items to the server. Returns the messages collected from sending the services.
   */
  public List<Object> send(Session session, MilanIO io) throws Exception {
    boolean needSave = false;
    int patientId = _patient.getId();
    Patient.Warning currentWarning = _patient.getWarning();
    List<Object> messages = new ArrayList<Object>();

    // nothing to send when offline
    if (!io.isOnline())
      return messages;

    List<Address> addresses = session.getPatientAddresses(patientId);

    // first, send basic1, basic2, car, addendum, testing and diagnoses
    Basic1 basic1 = null;
    // For each form type, the last item whose send reports a change is remembered and needSave is
    // set. If none changed, the newest item for _payor is taken, scanning from the end. These ids
    // are attached to PROPOSED PAs below.
    if (_basic1 != null) {
      for (Basic1 item : _basic1) {
        if (item.send(patientId, io.getComm())) {
          basic1 = item;
          needSave = true;
        }
      }

      if ((basic1 == null) && (_basic1.size() > 0)) {
        // No update in this session, grab any prior
        for (int index = _basic1.size() - 1; index >= 0; index--) {
          if (_basic1.get(index).getPayor().equals(_payor)) {
            basic1 = _basic1.get(index);
            break;
          }
        }
      }
    }

    Basic2 basic2 = null;
    if (_basic2 != null) {
      for (Basic2 item : _basic2) {
        if (item.send(patientId, io.getComm())) {
          basic2 = item;
          needSave = true;
        }
      }

      if ((basic2 == null) && (_basic2.size() > 0)) {
        // No update in this session, grab any prior
        for (int index = _basic2.size() - 1; index >= 0; index--) {
          if (_basic2.get(index).getPayor().equals(_payor)) {
            basic2 = _basic2.get(index);
            break;
          }
        }
      }
    }

    CAR car = null;
    if (_car != null) {
      for (CAR item : _car) {
        if (item.send(patientId, io.getComm())) {
          car = item;
          needSave = true;

        }
      }

      if ((car == null) && (_car.size() > 0)) {
        // No update in this session, grab any prior
        for (int index = _car.size() - 1; index >= 0; index--) {
          if (_car.get(index).getPayor().equals(_payor)) {
            car = _car.get(index);
            break;
          }
        }
      }
    }

    Addendum addendum = null;
    if (_addendum != null) {
      for (Addendum item : _addendum) {
        if (item.send(patientId, io.getComm())) {
          addendum = item;
          needSave = true;
        }
      }

      if ((addendum == null) && (_addendum.size() > 0)) {
        // No update in this session, grab any prior
        for (int index = _addendum.size() - 1; index >= 0; index--) {
          if (_addendum.get(index).getPayor().equals(_payor)) {
            addendum = _addendum.get(index);
            break;
          }
        }
      }
    }

    Testing testing = null;
    if (_testing != null) {
      for (Testing item : _testing) {
        if (item.send(patientId, io.getComm())) {
          testing = item;
          needSave = true;
        }
      }

      if ((testing == null) && (_testing.size() > 0)) {
        // No update in this session, grab any prior
        for (int index = _testing.size() - 1; index >= 0; index--) {
          if (_testing.get(index).getPayor().equals(_payor)) {
            testing = _testing.get(index);
            break;
          }
        }
      }
    }

    Diagnosis dx = null;
    if (_diagnosis != null) {
      for (Diagnosis item : _diagnosis) {
        if (item.send(patientId, io.getComm())) {
          dx = item;
          needSave = true;
        }
      }

      if ((dx == null) && (_diagnosis.size() > 0)) {
        // No update in this session, grab any prior
        for (int index = _diagnosis.size() - 1; index >= 0; index--) {
          if (_diagnosis.get(index).getPayor().equals(_payor)) {
            dx = _diagnosis.get(index);
            break;
          }
        }
      }
    }
    
    Address address = null;
    // Addresses come from the session rather than from this chart; null entries are skipped only
    // in the fallback search.
    if (addresses != null) {
      for (Address item : addresses) {
        if (item.send(patientId, io.getComm())) {
          address = item;
          needSave = true;
        }
      }
      if ((address == null) && (addresses.size() > 0)) {
        // No update in this session, grab any prior
        for (int index = addresses.size() - 1; index >= 0; index--) {
          if ((addresses.get(index) != null) && addresses.get(index).getPayor().equals(_payor)) {
            address = addresses.get(index);
            break;
          }
        }
      }
    }

    Residence res = null;
    if (_residence != null) {
      for (Residence item : _residence) {
        if (item.send(patientId, io.getComm())) {
          res = item;
          needSave = true;
        }
      }

      if ((res == null) && (_residence.size() > 0)) {
        // No update in this session, grab any prior
        for (int index = _residence.size() - 1; index >= 0; index--) {
          if (_residence.get(index).getPayor().equals(_payor)) {
            res = _residence.get(index);
            break;
          }
        }
      }
    }

    TxPlan txPlan = null;
    if (_txPlan != null) {
      for (TxPlan item : _txPlan) {
        if (item.send(patientId, io.getComm())) {
          txPlan = item;
          needSave = true;
        }
      }

      if ((txPlan == null) && (_txPlan.size() > 0)) {
        // No update in this session, grab any prior
        for (int index = _txPlan.size() - 1; index >= 0; index--) {
          if (_txPlan.get(index).getPayor().equals(_payor)) {
            txPlan = _txPlan.get(index);
            break;
          }
        }
      }
    }

    ASI asi = null;
    if (_asi != null) {
      for (ASI item : _asi) {
        if (item.send(patientId, io.getComm())) {
          asi = item;
          needSave = true;
        }
      }

      if ((asi == null) && (_asi.size() > 0)) {
        // No update in this session, grab any prior
        for (int index = _asi.size() - 1; index >= 0; index--) {
          if (_asi.get(index).getPayor().equals(_payor)) {
            asi = _asi.get(index);
            break;
          }
        }
      }
    }

    TFC tfc = null;
    if (_tfc != null) {
      for (TFC item : _tfc) {
        if (item.send(patientId, io.getComm())) {
          tfc = item;
          needSave = true;
        }
      }

      if ((tfc == null) && (_tfc.size() > 0)) {
        // No update in this session, grab any prior
        for (int index = _tfc.size() - 1; index >= 0; index--) {
          if (_tfc.get(index).getPayor().equals(_payor)) {
            tfc = _tfc.get(index);
            break;
          }
        }
      }
    }

    // Referral lists are sent but play no part in needSave or the PA links.
    if (_referrals != null)
      for (Referral item : _referrals)
        item.send(patientId, io.getComm());

    if (_extReferrals != null)
      for (ReferralExternal item : _extReferrals)
        item.send(patientId, io.getComm());

    if (_refRelLog != null)
      for (ReferralReleaseLogEntry item : _refRelLog)
        item.send(patientId, io.getComm());

    for (PriorAuth pa : _priorAuth) {
      // A PA with id 0 is sent as new here, and it clears a TPR or NOTXPLAN warning.
      if (pa.getId() == 0) {
        if ((currentWarning == Patient.Warning.TPR)
            || (currentWarning == Patient.Warning.NOTXPLAN))
          _patient.setWarning(Patient.Warning.NONE);
      }

      // if we've made any changes, automatically associate with this PA if
      // proposed
      if (needSave && (pa.getStatus() == PriorAuth.PAStatus.PROPOSED)){
    	      pa.setDirty(); // force a pa send, whether there has been a change
    	      pa.send(
    	          session,
    	          patientId,
    	          io.getComm(),
    	          pa.getPARevision().getId() + 1,
    	          pa.getCMFacility().getId(),
    	          basic1 == null ? 0 : basic1.getId(),
    	          basic2 == null ? 0 : basic2.getId(),
    	          pa.getComplexity() == null ? 0 : pa.getComplexity().getId() + 1, 
    	          car == null ? 0 : car.getId(),
    	          addendum == null ? 0 : addendum.getId(),
    	          testing == null ? 0 : testing.getId(),
    	          asi == null ? 0 : asi.getId(),
    	          tfc == null ? 0 : tfc.getId(),
    	          pa.getCMFPS() == null ? 0 : pa.getCMFPS().getSet(),
    	          pa.getReviewer(),
    	          txPlan == null ? 0 : txPlan.getId(),
    	          0,
    	          dx == null ? 0 : dx.getId(),
    	          res == null ? 0 : res.getId());
      }else{
    	  pa.send(session, patientId, io.getComm());
      }

      // see if this pa needs reviewing
      List<ChartReview> reviews = _review._map.get(pa);
      if (reviews != null) {
        for (ChartReview review : reviews) {
          review.send(patientId, pa, io.getComm());
        }
      }
    }

    for (PAExtra extra : _paExtras)
      extra.send(patientId, io.getComm());

    if(_services != null){
	    for (Service service : _services) {
	      // A new service clears a NOTE30, NOTE60 or NOTE90 warning. Each service's returned
	      // messages are added to the list that save shows.
	      if ((service.getId() == 0)
	          && ((currentWarning == Patient.Warning.NOTE30) || (currentWarning == Patient.Warning.NOTE60) || (currentWarning == Patient.Warning.NOTE90)))
	        _patient.setWarning(Patient.Warning.NONE);
	
	      messages.addAll(service.send(io, session));
	    }
    }

    return messages;
  }
}
