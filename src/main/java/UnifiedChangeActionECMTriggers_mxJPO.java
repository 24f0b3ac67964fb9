/*
 * Trigger entry points for change actions and the objects they govern. Every public method except
 * startTransaction takes a Context and a String[] of trigger arguments, whose first element is an
 * object, relationship or person identifier. Each one returns an int result code: 0 lets
 * processing continue, and 1 or a nonzero result from a check signals failure. Most of the logic
 * is delegated to ChangeAction, ChangeActionServices and ChangeActionChecks. Methods that write
 * data first call startTransaction, which joins a running transaction or opens an update one. On
 * failure, methods either queue a localized message with the MQL "notice" command and return 1, or
 * rethrow the exception.
 */
import com.dassault_systemes.enovia.changeaction.impl.ChangeAction;
import com.dassault_systemes.enovia.changeaction.impl.ChangeActionUtil;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionAutomationProcessException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionChangeStatusFailedException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectAlreadyCCException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectDoesNotExistException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectNotFrozenException;
import com.dassault_systemes.enovia.changeaction.servicesimpl.ChangeActionChecks;
import com.dassault_systemes.enovia.changeaction.servicesimpl.ChangeActionServices;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnifiedChangeActionECMTriggers_mxJPO {
  /**
   * The logger is obtained for ChangeAction.class rather than this class, so every message here is
   * filed under that class's logger category.
   */
  protected static final XLogger _log = XLoggerFactory.getXLogger(ChangeAction.class);

  public int setActualStartDate(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger setActualStartDate");
    // Opens an update transaction only if none is active; nothing in this class commits or aborts
    // it.
    startTransaction(context);
    try {
      ChangeAction change = ChangeActionServices.getChangeAction(context, args[0]);
      change.setActualStartDateToCurrentTime(context);
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    }
    _log.info("Exiting ECM trigger setActualStartDate");
    return 0;
  }

  public int setActualCompletionDate(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger setActualCompletionDate");
    startTransaction(context);
    try {
      _log.trace("Current user before push/pop is : {}", context.getUser());
      // The pushed context is the one used to load and update the change action below, so the date
      // write runs under it rather than under the logged user.
      ContextUtil.pushContext(context, null, null, null);
      ChangeAction change = ChangeActionServices.getChangeAction(context, args[0]);
      change.setActualCompletionDateToCurrentTime(context);
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    } finally {
      // Runs in finally so the caller's context is restored whether the update succeeds or throws.
      ContextUtil.popContext(context);
    }
    _log.info("Exiting ECM trigger setActualCompletionDate");
    return 0;
  }

  public int checkIfCaIsOnHold(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger checkIfCaIsOnHold");
    Runtime rt = Runtime.getRuntime();
    // Logs heap figures only at trace level; used memory is computed as totalMemory minus
    // freeMemory.
    _log.trace("runtime total memroy is : " + rt.totalMemory() + ", free memory is : " + rt.freeMemory() + ", memory is : " + (rt.totalMemory() - rt.freeMemory()));
    try {
      String changeActionObjectId = args[0];
      int res = ChangeActionChecks.checkIfCaIsOnHold(context, changeActionObjectId);
      // The on-hold check gates the second check: only a 0 from it leads on to
      // checkIfCaIsOnlyUnderCr, whose result then becomes the return value.
      if (res == 0) {
        res = ChangeActionChecks.checkIfCaIsOnlyUnderCr(context, changeActionObjectId);
      } else {
        _log.info("Exiting ECM trigger checkIfCaIsOnHold --> CA is on Hold");

        // A nonzero on-hold result is returned unchanged, so the caller sees the on-hold check's
        // own code.
        return res;
      }
      return res;
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    }
  }

  public int checkCoStatusOrStandaloneInWork(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger checkCoStatusOrStandaloneInWork");
    try {
      String changeActionObjectId = args[0];
      // The check's result is returned as is; this method adds only logging and rethrows any
      // exception.
      int res = ChangeActionChecks.checkCoStatusOrStandaloneInWork(context, changeActionObjectId);
      _log.info("Exiting ECM trigger checkCoStatusOrStandaloneInWork");
      return res;
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    }
  }

  public int checkCoStatusOrStandaloneApproved(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger checkCoStatusOrStandaloneApproved");
    Runtime rt = Runtime.getRuntime();
    _log.trace("runtime total memroy is : " + rt.totalMemory() + ", free memory is : " + rt.freeMemory() + ", memory is : " + (rt.totalMemory() - rt.freeMemory()));
    try {
      String changeActionObjectId = args[0];
      // As in checkCoStatusOrStandaloneInWork, the check's code is passed straight through and
      // failures are rethrown after logging.
      int res = ChangeActionChecks.checkCoStatusOrStandaloneApproved(context, changeActionObjectId);
      _log.info("Exiting ECM trigger checkCoStatusOrStandaloneApproved");
      return res;
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    }
  }

  public int checkRealizedFrozenOrApproved(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger checkRealizedFrozenOrApproved");
    try {
      String changeActionObjectId = args[0];
      // The exit message is logged before the check runs, so it appears even when the check
      // throws.
      _log.info("Exiting ECM trigger checkRealizedFrozenOrApproved");
      // Returns whatever code the proposed/realized frozen check produces; its failures are turned
      // into user notices by the catch blocks below.
      return ChangeActionChecks.checkProposedRealizedFrozen(context, changeActionObjectId);
    } catch (ChangeActionObjectDoesNotExistException e) {
      _log.catching(e);
      // A missing or unreadable change action is reported with a localized notice and then
      // rethrown as a plain Exception carrying the same text.
      String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ObjectNotAccesible");
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      throw new Exception(errMsg);
    } catch (ChangeActionObjectNotFrozenException e) {
      _log.catching(e);
      // The exception message is treated as a comma-separated list, and each piece is substituted
      // into the detailed message template; for a message "A,B" the notice holds two lines, one
      // naming A and one naming B.
      String[] messageParts = e.getMessage().split(",");
      String errMsg = "";
      for (int i = 0; i < messageParts.length; i++) {
        errMsg = errMsg + MessageUtil.getMessage(context, messageParts[i], "UnifiedChangeMgt.Notice.ProposedRealizedNotInFrozenStateDetailed", null, null, context.getLocale(), "emxEnterpriseChangeMgtStringResource") + "\n";
      }
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      throw new Exception(errMsg);
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    }
  }

  public int checkProposedRealizedApproved(Context context, String[] args) throws Exception {
    // Runs the same frozen-state check as checkRealizedFrozenOrApproved, with the same log texts
    // and the same exception handling.
    _log.info("Entering ECM trigger checkRealizedFrozenOrApproved");
    try {
      String changeActionObjectId = args[0];
      _log.info("Exiting ECM trigger checkRealizedFrozenOrApproved");
      // Calls checkProposedRealizedFrozen, so its success and failure codes match
      // checkRealizedFrozenOrApproved exactly.
      return ChangeActionChecks.checkProposedRealizedFrozen(context, changeActionObjectId);
    } catch (ChangeActionObjectDoesNotExistException e) {
      _log.catching(e);
      String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ObjectNotAccesible");
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      throw new Exception(errMsg);
    } catch (ChangeActionObjectNotFrozenException e) {
      _log.catching(e);
      // Each comma-separated part of the message becomes one newline-terminated line of the
      // notice.
      String[] messageParts = e.getMessage().split(",");
      String errMsg = "";
      for (int i = 0; i < messageParts.length; i++) {
        errMsg = errMsg + MessageUtil.getMessage(context, messageParts[i], "UnifiedChangeMgt.Notice.ProposedRealizedNotInFrozenStateDetailed", null, null, context.getLocale(), "emxEnterpriseChangeMgtStringResource") + "\n";
      }
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      throw new Exception(errMsg);
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    }
  }

  public int checkForLastCA(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger checkForLastCA");
    String changeActionObjectId = args[0];
    // Arguments 1 to 3 are forwarded as strings; checkForLastCa interprets them, including the two
    // flag values.
    String changeRouteId = args[1];
    String checkCaLinkedToChangeRouteBoolean = args[2];
    String checkCaLinkedToBaselineBoolean = args[3];
    // The transaction is opened after the arguments are read, so a short args array fails before
    // any transaction starts.
    startTransaction(context);
    try {
      ChangeAction change = ChangeActionServices.getChangeAction(context, changeActionObjectId);
      change.checkForLastCa(context, changeRouteId, checkCaLinkedToChangeRouteBoolean, checkCaLinkedToBaselineBoolean);
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    }
    _log.info("Exiting ECM trigger checkForLastCA");
    return 0;
  }

  public int notifyOnComplete(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger notifyOnComplete");
    String changeActionObjectId = args[0];
    // Arguments 1 and 2 are resource keys, not literal text; argument 3 names the string resource
    // bundle they are looked up in.
    String subjectKey = args[1];
    String messageKey = args[2];
    String stringResource = args[3];
    startTransaction(context);
    try {
      // Subject and body are resolved in the context's locale before the change action is loaded,
      // so an unknown key fails before any mail is attempted.
      String subject = EnoviaResourceBundle.getProperty(context, stringResource, context.getLocale(), subjectKey);
      String message = EnoviaResourceBundle.getProperty(context, stringResource, context.getLocale(), messageKey);
      ChangeAction change = ChangeActionServices.getChangeAction(context, changeActionObjectId);
      ChangeActionServices.sendMailAtApproval(context, change, subject, message, stringResource);
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    }
    _log.info("Exiting ECM trigger notifyOnComplete");
    return 0;
  }

  public int ReleaseObsoleteChangeActionCheck(Context context, String[] args) throws Exception {
    // Delegates wholly to ObjectAndChangeActionPromoteCheck with the same arguments and result.
    return ObjectAndChangeActionPromoteCheck(context, args);
  }

  public int ObjectAndChangeActionPromoteCheck(Context context, String[] args) throws Exception {
    _log.trace("Entry Time in the trigger JPO : {}", System.currentTimeMillis());
    _log.trace("Entering ECM trigger ObjectAndChangeActionPromoteCheck");
    String objectId = args[0];
    // args[1] is the transition name passed on to the transition check.
    String transition = args[1];
    String policyEnoviaChange = PropertyUtil.getSchemaProperty(context, "policy_ChangeAction");
    // If the change-action policy symbol does not resolve, the check lets the transition through
    // with 0 instead of consulting change rules.
    if ((policyEnoviaChange == null) || (policyEnoviaChange.isEmpty()) || (policyEnoviaChange.equals(""))) {
      _log.trace("Change Policy is null or empty, change is not installed get out");
      return 0;
    }
    try {
      // A nonzero result blocks the transition; the caller gets the check's own code together with
      // a generic localized notice.
      int res = ChangeActionServices.checkObjectTransitionAllowed(context, objectId, transition);
      _log.trace("Exit Time in the trigger JPO : {}", System.currentTimeMillis());
      if (res != 0) {
        String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.GenericECMTransitionFailure");
        MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      }
      return res;
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    }
  }

  public int ChangeActionAutomatizedActions(Context context, String[] args) throws Exception {
    String changeActionObjectId = args[0];
    _log.info("Entering ECM trigger ChangeActionAutomatizedActions");
    startTransaction(context);
    try {
      ChangeAction change = ChangeActionServices.getChangeAction(context, changeActionObjectId);
      StringList objectSelects = new StringList();
      objectSelects.add("current");
      objectSelects.add("policy");
      // Current state, policy and the completion-exception attribute are fetched in one select
      // call on the change action's business object.
      objectSelects.add("attribute[" + ChangeActionUtil.getAttribute_CACompletionException(context) + "]");
      BusinessObjectWithSelect boWithSelect = change.getBusinessObject().select(context, objectSelects);
      String currentState = boWithSelect.getSelectData("current");
      String policy = boWithSelect.getSelectData("policy");
      String currentException = boWithSelect.getSelectData("attribute[" + ChangeActionUtil.getAttribute_CACompletionException(context) + "]");
      boolean isPreCA = false;
      // The comparison ignores case, so "preprocess" or "PREPROCESS" also mark a pre-process
      // change action.
      if (currentException.equalsIgnoreCase("Preprocess")) {
        System.out.println("IS PRE CA");
        isPreCA = true;
      }
      boolean isPostCA = false;
      if (currentException.equalsIgnoreCase("Postprocess")) {
        isPostCA = true;
      }
      // The Complete state is looked up in the change action's own policy; any other state runs
      // the automation straight away.
      if (!currentState.equals(PropertyUtil.getSchemaProperty(context, "policy", policy, "state_Complete"))) {
        // Every call passes fresh, empty collections, so no state is carried between automation
        // runs.
        change.automatizedActionAtPromote(context, new HashSet<String>(), new HashMap<String, HashSet<String>>());
      } else if (change.isCaStandalone(context)) {
        change.automatizedActionAtPromote(context, new HashSet<String>(), new HashMap<String, HashSet<String>>());
      } else {
        // Reached only for a completed, non-standalone change action; a global RPE value of "TRUE"
        // (any case) for ECM_COAutomation skips automation with 0.
        String isCoAutomationDisabledString = PropertyUtil.getGlobalRPEValue(context, "ECM_COAutomation");
        if ((isCoAutomationDisabledString != null) && (!isCoAutomationDisabledString.isEmpty()) && (isCoAutomationDisabledString.equalsIgnoreCase("TRUE"))) {
          return 0;
        }
        // Without a Preprocess or Postprocess exception value, a completed, non-standalone change
        // action is left alone; for example an empty attribute returns 0 here, while "Postprocess"
        // with the RPE unset goes on to run the automation.
        if ((!isPreCA) && (!isPostCA)) {
          return 0;
        }
        change.automatizedActionAtPromote(context, new HashSet<String>(), new HashMap<String, HashSet<String>>());
      }
    } catch (ChangeActionObjectDoesNotExistException e) {
      _log.catching(e);
      String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ObjectNotAccesible");
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      // This and the next three catches return 1 instead of throwing, so these known failures are
      // reported by result code.
      return 1;
    } catch (ChangeActionObjectAlreadyCCException e) {
      _log.catching(e);
      // The message is split on "#"; if a second part exists it is used as the identifier of the
      // object at fault, so "text#X" yields the detailed notice naming X, and a message with no
      // "#" falls back to the generic notice.
      String[] msg = e.getMessage().split("#");
      String errorMessage;
      if (msg.length > 1) {
        String faultyObject = msg[1];

        _log.trace("Object identifier is : {}", faultyObject);
        errorMessage = MessageUtil.getMessage(context, faultyObject, "EnterpriseChangeMgt.Notice.AutomationFailedObjectAlreadyCCDetailed", null, null, context.getLocale(), "emxEnterpriseChangeMgtStringResource");
        MqlUtil.mqlCommand(context, "notice $1", new String[] { errorMessage });
      } else {
        errorMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "EnterpriseChangeMgt.Notice.AutomationFailedObjectAlreadyCC");
        MqlUtil.mqlCommand(context, "notice $1", new String[] { errorMessage });
      }
      return 1;
    } catch (ChangeActionAutomationProcessException e) {
      _log.catching(e);
      // Automation-process and status-change failures return 1 without a notice from this method.
      return 1;
    } catch (ChangeActionChangeStatusFailedException e) {
      _log.catching(e);
      return 1;
    } catch (Exception e) {
      _log.catching(e);
      // Any other failure posts a generic "unable to automate" notice and is rethrown, unlike the
      // specific cases above.
      String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.UnableToAutomatizeCa");
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      throw e;
    }
    _log.info("Exiting ECM trigger ChangeActionAutomatizedActions");
    return 0;
  }

  public int ChangeActionOfficialize(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger ChangeActionOfficialize");
    startTransaction(context);
    try {
      ChangeAction change = ChangeActionServices.getChangeAction(context, args[0]);
      // Any exception from loading or officializing is turned into a notice carrying the
      // exception's own message and a result of 1; nothing is rethrown.
      change.officialize(context);
    } catch (Exception e) {
      _log.catching(e);
      String customMessage = e.getMessage();
      MqlUtil.mqlCommand(context, "notice $1", new String[] { customMessage });
      return 1;
    }
    _log.info("Exiting ECM trigger ChangeActionOfficialize");
    return 0;
  }

  public int autopromoteForStandaloneCa(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger autopromoteForStandaloneCa");
    // No transaction is started and no exception is caught, so failures propagate straight to the
    // caller.
    ChangeActionServices.autoPromoteIfCaStandalone(context, args[0]);
    _log.info("Exiting ECM trigger autopromoteForStandaloneCa");
    return 0;
  }

  public int checkForReviewersOrRouteTemplate(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger checkForReviewersOrRouteTemplate");
    String changeActionObjectId = args[0];
    int res = 0;
    try {
      // The check is always run for the "Approval" purpose; its code is returned as is.
      res = ChangeActionChecks.checkChangeActionHasReviewerOrRouteTemplate(context, changeActionObjectId, "Approval");
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    }
    _log.info("Exiting ECM trigger checkForReviewersOrRouteTemplate");
    return res;
  }

  public int createAndStartRouteFromTemplateOrReviewers(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger createAndStartRouteFromTemplateOrReviewers");
    startTransaction(context);
    String changeActionObjectId = args[0];
    // This DomainObject is used only to log the current state before routes are created.
    DomainObject doChangeAction = new DomainObject(changeActionObjectId);
    _log.info("CA current state : {}", doChangeAction.getInfo(context, "current"));
    ChangeAction change = ChangeActionServices.getChangeAction(context, changeActionObjectId);
    // Routes are built for the "Approval" purpose; there is no catch, so any failure propagates.
    change.createRoutesFromTemplateAndReviewers(context, "Approval");
    _log.info("Exiting ECM trigger createAndStartRouteFromTemplateOrReviewers");
    return 0;
  }

  public int checkAllRoutesAreCompleted(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger checkAllRoutesAreCompleted");
    String changeActionObjectId = args[0];
    // Arguments 1 to 4 are the required route state, the relationship pattern used to find routes,
    // and the error key and bundle for the notice.
    String requiredRouteState = args[1];
    String relPattern = args[2];
    String errorKey = args[3];
    String stringResource = args[4];
    try {
      int res = ChangeActionChecks.checkChangeActionHasAllRoutesApproved(context, changeActionObjectId, requiredRouteState, relPattern);
      // Only a result of exactly 1 is treated as failure; any other value from the check ends with
      // a return of 0.
      if (res == 1) {
        String errMsg = EnoviaResourceBundle.getProperty(context, stringResource, context.getLocale(), errorKey);
        MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
        return 1;
      }
    } catch (Exception e) {
      _log.catching(e);
      throw e;
    }
    _log.info("Exiting ECM trigger checkAllRoutesAreCompleted");
    return 0;
  }

  public int promoteProposedRealizedToApproved(Context context, String[] args) throws Exception {
    _log.info("Entering ECM trigger promoteProposedRealizedToApproved");
    startTransaction(context);
    try {
      ChangeAction change = ChangeActionServices.getChangeAction(context, args[0]);
      // The change action is loaded first and its object id is passed on, so an id that cannot be
      // resolved surfaces as ChangeActionObjectDoesNotExistException.
      ChangeActionServices.promoteProposedRealizedToApprove(context, change.getBusinessObject().getObjectId());
    } catch (ChangeActionObjectDoesNotExistException e) {
      _log.catching(e);
      String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ObjectNotAccesible");
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      // A missing object gets a notice and 1; a status-change failure gets 1 with no notice;
      // anything else gets a generic notice and is rethrown.
      return 1;
    } catch (ChangeActionChangeStatusFailedException e) {
      _log.catching(e);
      return 1;
    } catch (Exception e) {
      _log.catching(e);
      String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.UnableToAutomatizeCa");
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      throw e;
    }
    _log.info("Exiting ECM trigger promoteProposedRealizedToApproved");
    return 0;
  }

  public int promoteRealizedToApproved(Context context, String[] args) throws Exception {
    _log.info("entering ECM trigger promoteRealizedToApproved");
    startTransaction(context);
    try {
      ChangeAction change = ChangeActionServices.getChangeAction(context, args[0]);
      // Uses the same promotion service and error handling as promoteProposedRealizedToApproved.
      ChangeActionServices.promoteProposedRealizedToApprove(context, change.getBusinessObject().getObjectId());
    } catch (ChangeActionObjectDoesNotExistException e) {
      _log.catching(e);
      String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ObjectNotAccesible");
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      return 1;
    } catch (ChangeActionChangeStatusFailedException e) {
      _log.catching(e);
      return 1;
    } catch (Exception e) {
      _log.catching(e);
      String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.UnableToAutomatizeCa");
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      throw e;
    }
    _log.info("Exiting ECM trigger promoteRealizedToApproved");
    return 0;
  }

  /**
   * Shared helper: if no transaction is active it starts one in update mode, otherwise the running
   * transaction is reused; a failure is printed and rethrown.
   */
  public void startTransaction(Context context) throws Exception {
    try {
      if (!context.isTransactionActive()) {
        context.start(true);
      }
    } catch (Exception e) {
      e.printStackTrace();

      throw e;
    }
  }

  public int isRealizedDeletionAllowed(Context context, String[] args) throws Exception {
    _log.trace("Realized deletion trigger agent");
    // Deletion is allowed while change logs are being parsed
    String isCSVLoadActive = System.getenv("ECM_ChangeLogParsing");
    if (isCSVLoadActive != null && isCSVLoadActive.equals("TRUE"))
      return 0;


    // args[0] is used as a relationship id; the physical id of its from-side object is read for
    // the message.
    _log.trace("Id passed as argument is : " + args[0]);
    String parentId = null;
    StringList selectRelStmts = new StringList();
    selectRelStmts.add("from.physicalid");

    try {
      RelationshipWithSelectList relInfoList = DomainRelationship.getSelectRelationshipData (context, new String[] {args[0]}, selectRelStmts);
      for (int i = 0; i < relInfoList.size(); i++) {
        RelationshipWithSelect relInfo = (RelationshipWithSelect) relInfoList.get(i);
        // If several rows come back, the last one's parent id is kept.
        parentId = relInfo.getSelectData("from.physicalid");
      }
    }catch (Exception ex) {
      // A failed lookup is logged only at trace level and parentId stays null, so the notice is
      // still sent, just without the parent suffix.
      _log.trace("Exception thrown..."+ex);
    }

    String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ChangeDeleteRealized");
    if (parentId!=null)
      errMsg = errMsg + " : B"+parentId;
    MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
    _log.error("Error in Ca deletion due to Realized: {} ", errMsg);
    // Apart from the environment switch above, this trigger always returns 1, so the deletion is
    // always refused.
    return 1;
  }

  public int isCaDeletionAllowed(Context context, String[] args) throws Exception {
    _log.trace("Ca deletion trigger agent");
    ChangeAction change = ChangeActionServices.getChangeAction(context, args[0]);
    // The state check comes first; a change action in work or later is refused before its realized
    // items are examined.
    if (change.isInWorkOrMore(context)) {
      String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ChangeDeleteAfterApproval");
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      _log.error("Error in Ca deletion: {} ", errMsg);
      return 1;
    }
    _log.trace("Ca is prepare state");
    // Reached only in the earlier states; a change action that still has realized items is also
    // refused, with a different notice.
    if (change.hasRealized(context)) {
      String errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ChangeDeleteRealized");
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      _log.error("Error in Ca deletion: {} ", errMsg);
      return 1;
    }
    return 0;
  }

  public int ChangeLogCreationActionChangeControl(Context context, String[] args) throws Exception {
    _log.info("entering ECM trigger ChangeLogCreationActionChangeControl");
    // Only logs entry; the result is always 0.
    return 0;
  }

  public int addOwnership(Context context, String[] args) throws Exception
  {
    _log.trace("Ca addOwnership Trigger");
    // Only writes a trace message; the result is always 0.
    return 0;
  }

  public int checkReviewersAndBaseline(Context context, String[] args) throws Exception
  {
    _log.trace("entering checkReviewersAndBaseline with input {}", args[0]);
    ChangeAction change = ChangeActionServices.getChangeAction(context, args[0]);
    // A failed check returns 1 without posting a notice; any message is left to
    // checkReviewersAndBaseline itself.
    if (!change.checkReviewersAndBaseline(context))
    {
      _log.error("Error in checkReviewersAndBaseline");
      return 1;
    }
    _log.trace("exiting checkReviewersAndBaseline");
    return 0;
  }

  public int checkOwnerAndBaseline(Context context, String[] args) throws Exception
  {
    // Here args[0] is the person being checked, not a change action.
    _log.trace("entering checkOwnerAndBaseline with input {}", args[0]);

    if (!ChangeActionUtil.isPersonAllowedToBeOwner(context, args[0]))
    {
      String expr = ChangeActionUtil.getChangeOwnerBaselineExpression(context);
      String errMsg = "";
      // The baseline expression picks the message: "Leader" (any case) gives the leader-only
      // notice, and every other value gives the at-least-contributor notice.
      if (expr.equalsIgnoreCase("Leader"))
        errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.OnlyLeaderCanOwnCA");
      else
        errMsg = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.OnlyAtLeastContributorCanOwnCA");
      MqlUtil.mqlCommand(context, "notice $1", new String[] { errMsg });
      return 1;
    }
    _log.trace("exiting checkOwnerAndBaseline");
    return 0;
  }

  public int removeChangeControlOnCopy(Context context, String[] args) throws Exception
  {
    _log.trace("entering removeChangeControlOnCopy with input {}", args[0]);

    String objectId = args[0];
    // A null or empty id does nothing and returns 0.
    if ((objectId != null) && (!objectId.isEmpty()))
    {
      String interfaceSelect = "interface[" + ChangeActionUtil.getInterface_ChangeControl(context) + "]";
      String changeIdSelect = "attribute[" + ChangeActionUtil.getAttribute_ChangeId(context) + "]";
      StringList selects = new StringList();
      selects.add(interfaceSelect);
      selects.add(changeIdSelect);
      // Interface presence and the change id attribute are fetched in one select for the single
      // id; only the first result is read.
      List<BusinessObjectWithSelect> object = BusinessObject.getSelectBusinessObjectData(context, new String[] { objectId }, selects);
      if ((object != null) && (object.size() != 0) && (object.get(0) != null))
      {
        String isInterface = object.get(0).getSelectData(interfaceSelect);
        _log.trace("isInterface is {}", isInterface);
        // The change id is only logged; it plays no part in the decision below.
        String changeId = object.get(0).getSelectData(changeIdSelect);
        _log.trace("isAttribute is {}", changeId);
        // The interface is removed only when the select reports "TRUE" (any case); an object
        // without it is left unchanged.
        if ((isInterface != null) && (isInterface.equalsIgnoreCase("TRUE")))
        {

          MqlUtil.mqlCommand(context, "modify bus $1 remove interface $2", new String[] { objectId, ChangeActionUtil.getInterface_ChangeControl(context) });
        }
      }
    }

    // Returns 0 whether or not the interface was removed.
    return 0;
  }

  public int stopRouteAtCADemote(Context context, String[] args) throws Exception
  {
    _log.trace("entering stopRouteAtCADemote with input {}", args[0]);
    ChangeAction change = ChangeActionServices.getChangeAction(context, args[0]);
    // Stops the route attached to the change action when it is demoted; exceptions are not caught
    // here.
    change.stopRouteConnectedToCA(context);
    _log.trace("exiting stopRouteAtCADemote");
    return 0;
  }
}
