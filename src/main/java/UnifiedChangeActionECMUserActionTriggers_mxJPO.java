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

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Trigger entry points for Change Action events. Each method takes its values from args and
 * returns 0 to accept or nonzero to block. Messages to the user go through MQL "notice $1".
 */
public class UnifiedChangeActionECMUserActionTriggers_mxJPO {	

	/**
	 * Bound to the ChangeAction category, so trigger logs appear alongside the change action
	 * implementation's logs.
	 */
	protected final static XLogger _log = XLoggerFactory.getXLogger(ChangeAction.class);

	/**
	 * Sets the actual start date to CurrentTime
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the Change Action ID
	 * @return int : 0 is ok, 1 is KO
	 */
	public int setActualStartDate(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger setActualStartDate");
		// Called before the try, so a failure to start the transaction propagates without passing
		// through _log.catching.
		startTransaction(context);

		try{
			String changeActionId = args[0];

			ChangeAction changeAction = ChangeActionServices.getChangeAction(context, changeActionId);
			changeAction.setActualStartDateToCurrentTime(context);

		} catch(Exception e) {
			_log.catching(e);
			throw e;
		}
		_log.info("Exiting ECM trigger setActualStartDate");
		return 0;
	}    

	/**
	 * Sets the Actual Completion Date to Current Date
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the Change Action ID
	 * @return int : 0 is ok, 1 is KO
	 */
	public int setActualCompletionDate(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger setActualCompletionDate");
		startTransaction(context);

		try {
			_log.trace("Current user before push/pop is : {}", context.getUser());
			// The date is written under a pushed context. The finally pop restores the caller's
			// user even when loading or updating the CA throws.
			ContextUtil.pushContext(context, null, null, null);

			String changeActionId = args[0];

			ChangeAction changeAction = ChangeActionServices.getChangeAction(context, changeActionId);
			changeAction.setActualCompletionDateToCurrentTime(context);

		} catch(Exception e) {
			_log.catching(e);
			throw e;
		} finally {
			ContextUtil.popContext(context);
		}
		_log.info("Exiting ECM trigger setActualCompletionDate");
		return 0;
	} 

	/**
	 * Verify the CA is not on hold, then that it is only under a CR
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the Change Action ID
	 * @return int : 0 is ok, otherwise KO
	 */
	public int checkIfCaIsOnHold(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger checkIfCaIsOnHold");

		try{
			String changeActionId = args[0];

			// A nonzero on-hold result is returned unchanged. Otherwise the only-under-CR check
			// decides, so a CA that is not on hold can still fail there.
			int hasFailed = ChangeActionChecks.checkIfCaIsOnHold(context, changeActionId);
			if ( hasFailed != 0) {
				_log.info("Exiting ECM trigger checkIfCaIsOnHold --> CA is on Hold");
				return hasFailed;
			}

			return ChangeActionChecks.checkIfCaIsOnlyUnderCr(context, changeActionId);

		} catch(Exception e) {
			_log.catching(e);
			throw e;
		}
	}

	/**
	 * if CA is related to a CO, verifies that the CO is as least In Work
	 * if CA is standalone, everything is ok
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the Change Action ID
	 * @return int : 0 is ok, 1 is KO
	 */
	public int checkCoStatusOrStandaloneInWork(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger checkCoStatusOrStandaloneInWork");

		try{
			String changeActionId = args[0];

			int hasFailed = ChangeActionChecks.checkCoStatusOrStandaloneInWork(context, changeActionId);

			_log.info("Exiting ECM trigger checkCoStatusOrStandaloneInWork");
			return hasFailed;
		} catch(Exception e) {
			_log.catching(e);
			throw e;
		}
	}

	/**
	 * if CA is related to a CO, verifies that the CO is as least Approved
	 * if CA is standalone, everything is ok
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the Change Action ID
	 * @return int : 0 is ok, 1 is KO
	 */
	public int checkCoStatusOrStandaloneApproved(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger checkCoStatusOrStandaloneApproved");

		try{
			String changeActionId = args[0];

			int hasFailed = ChangeActionChecks.checkCoStatusOrStandaloneApproved(context, changeActionId);

			_log.info("Exiting ECM trigger checkCoStatusOrStandaloneApproved");
			return hasFailed;
		} catch(Exception e) {
			_log.catching(e);
			throw e;
		}
	}

	/**
	 * Checks if proposed realized are in frozen state and displays failure details
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = The Change Action for which the Proposed Realized are checked
	 * @return int : 0 is ok, 1 is KO
	 */
	public int checkRealizedFrozenOrApproved(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger checkRealizedFrozenOrApproved");

		try{
			String changeActionId = args[0];

			_log.info("Exiting ECM trigger checkRealizedFrozenOrApproved");
			// The check's return code is passed back as is. Its failures surface as the exceptions
			// handled below.
			return ChangeActionChecks.checkProposedRealizedFrozen(context,changeActionId);

		} catch(ChangeActionObjectDoesNotExistException e) {
			_log.catching(e);
			String alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ObjectNotAccesible");
			MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage });
			throw new Exception(alertMessage);
		}catch (ChangeActionObjectNotFrozenException e) {
			_log.catching(e);

			// The exception message holds the comma separated objects not frozen
			String notFrozenObjects = e.getMessage();
			String[] notFrozenObjectIds = notFrozenObjects.split(",");
			String alertMessage = "";
			for (int i = 0; i < notFrozenObjectIds.length; i++) {
				alertMessage = alertMessage + MessageUtil.getMessage(context, notFrozenObjectIds[i],"UnifiedChangeMgt.Notice.ProposedRealizedNotInFrozenStateDetailed", null, null, context.getLocale(), "emxEnterpriseChangeMgtStringResource") +"\n";
			}

			MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage });
			throw new Exception(alertMessage);
		} catch(Exception e) {
			_log.catching(e);
			throw e;
		}

	}

	/**
	 * Checks if proposed realized are in frozen state and displays failure details
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = The Change Action for which the Proposed Realized are checked
	 * @return int : 0 is ok, 1 is KO
	 */
	public int checkProposedRealizedApproved(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger checkRealizedFrozenOrApproved");

		try{
			String changeActionId = args[0];

			_log.info("Exiting ECM trigger checkRealizedFrozenOrApproved");
			// The check's return code is passed back as is. Its failures surface as the exceptions
			// handled below.
			return ChangeActionChecks.checkProposedRealizedFrozen(context,changeActionId);

		} catch(ChangeActionObjectDoesNotExistException e) {
			_log.catching(e);
			String alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ObjectNotAccesible");
			MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage });
			throw new Exception(alertMessage);
		}catch (ChangeActionObjectNotFrozenException e) {
			_log.catching(e);

			// The exception message holds the comma separated objects not frozen
			String notFrozenObjects = e.getMessage();
			String[] notFrozenObjectIds = notFrozenObjects.split(",");
			String alertMessage = "";
			for (int i = 0; i < notFrozenObjectIds.length; i++) {
				alertMessage = alertMessage + MessageUtil.getMessage(context, notFrozenObjectIds[i],"UnifiedChangeMgt.Notice.ProposedRealizedNotInFrozenStateDetailed", null, null, context.getLocale(), "emxEnterpriseChangeMgtStringResource") +"\n";
			}

			MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage });
			throw new Exception(alertMessage);
		} catch(Exception e) {
			_log.catching(e);
			throw e;
		}

	}

	/**
	 * checks if the objects related to the CA will be in the same station after deleting CA
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the Change Action ID
	 * @param args[1] = the Change Route ID (related to CA)
	 * @param args[2] = 0 if it is impossible to have a common Change related to the Change Route and the affected items. 1 Else
	 * @param args[3] = 0 if it is impossible to have a common Change related to the Baseline (to delete) and the affected items. 1 Else
	 * @return int : 0 is ok, 1 is KO
	 */
	public int checkForLastCA(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger checkForLastCA");

		String changeActionId = args[0];
		String changeRouteId = args[1];
		String checkCaLinkedToChangeRouteBoolean = args[2];
		String checkCaLinkedToBaselineBoolean = args[3];
		// Missing arguments fail on the reads above, before any transaction is started.
		startTransaction(context);

		try {
			ChangeAction changeAction = ChangeActionServices.getChangeAction(context, changeActionId);
			// checkForLastCa reports failure only by throwing. Reaching the return below means the
			// check passed.
			changeAction.checkForLastCa(context, changeRouteId, checkCaLinkedToChangeRouteBoolean, checkCaLinkedToBaselineBoolean);

		} catch(Exception e) {
			_log.catching(e);
			throw e;
		}
		_log.info("Exiting ECM trigger checkForLastCA");
		return 0;
	}

	/**
	 * Sends a notification to the CA owner for the end of action validation
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the Change Action ID
	 * @param args[1] = the message for the title key
	 * @param args[2] = the message for the message key
	 * @param args[3] = the bundle to use
	 * @return int : 0 is ok, 1 is KO
	 */
	public int notifyOnComplete(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger notifyOnComplete");

		String changeActionId = args[0];
		String messageTitleKey = args[1];
		String messageBodyKey = args[2];
		String bundleName = args[3];
		startTransaction(context);

		try {			
			// Title and body are resolved in the bundle named by the trigger arguments, in the
			// context locale, before the CA is loaded.
			String mailSubject = EnoviaResourceBundle.getProperty(context, bundleName, context.getLocale(), messageTitleKey);
			String mailMessage = EnoviaResourceBundle.getProperty(context, bundleName, context.getLocale(), messageBodyKey);

			ChangeAction changeAction = ChangeActionServices.getChangeAction(context, changeActionId);
			ChangeActionServices.sendMailAtApproval(context, changeAction, mailSubject, mailMessage, bundleName);

		} catch(Exception e) {
			_log.catching(e);
			throw e;
		}		
		_log.info("Exiting ECM trigger notifyOnComplete");
		return 0;
	}

	/**
	 * On Release Obsolete, delegates to ObjectAndChangeActionPromoteCheck
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the Object ID
	 * @param args[1] = the CA Transition
	 * @return int : 0 is ok, 1 is KO
	 */
	public int ReleaseObsoleteChangeActionCheck(Context context, String[] args) throws Exception {
		// Takes the same arguments as ObjectAndChangeActionPromoteCheck: object id, then CA
		// transition.
		return ObjectAndChangeActionPromoteCheck(context, args);
	}

	/**
	 * Checks if an object can be promoted to the required State according its realize Status
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the Object ID (ie Part, not the CA)
	 * @param args[1] = the CA Transition
	 * @return int : 0 is ok, 1 is KO
	 */
	public int ObjectAndChangeActionPromoteCheck(Context context, String[] args) throws Exception {
		_log.trace("Entry Time in the trigger JPO : {}", System.currentTimeMillis());
		_log.trace("Entering ECM trigger ObjectAndChangeActionPromoteCheck");

		// Get the Part I-D --> args[0]
		String objectId = args[0];

		// Get the CA next transition --> args[1]
		String transition = args[1];

		// If the Change Action policy is not installed, there is nothing to check
		String changePolicy = PropertyUtil.getSchemaProperty(context, "policy_ChangeAction");
		// Without the Change Action policy, the check is skipped with 0. This runs before the try,
		// so no transaction or lookup is attempted.
		if(changePolicy == null || changePolicy.isEmpty() || changePolicy.equals("")) {
			_log.trace("Change Policy is null or empty, change is not installed get out");
			return 0;
		}

		try {

			int result = ChangeActionServices.checkObjectTransitionAllowed(context, objectId, transition);

			_log.trace("Exit Time in the trigger JPO : {}", System.currentTimeMillis());
			// A nonzero result adds a generic notice. The actual code is still returned so the
			// caller sees it.
			if(result != 0) {
				String alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.GenericECMTransitionFailure");
				MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage });
			}

			return result;
		} catch(Exception e) {
			_log.catching(e);
			throw e;
		}
	}

	/**
	 * Trigger which will perform listed activities automatically in the Review state
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = The CA ID
	 * @return full success (0) or failure (1)
	 */
	public int ChangeActionAutomatizedActions(Context context, String[] args) throws Exception {
		String changeActionId = args[0];

		_log.info("Entering ECM trigger ChangeActionAutomatizedActions");

		startTransaction(context);

		try{

			ChangeAction changeAction = ChangeActionServices.getChangeAction(context, changeActionId);

			// Read current state, policy and completion exception of the Change Action
			StringList selectChangeActionCurrentAndPolicy = new StringList();
			selectChangeActionCurrentAndPolicy.add("current");
			selectChangeActionCurrentAndPolicy.add("policy");
			selectChangeActionCurrentAndPolicy.add("attribute["+ChangeActionUtil.getAttribute_CACompletionException(context)+"]");
			// One select call reads state, policy and completion exception together. The key
			// strings used with getSelectData must match these entries exactly.
			BusinessObjectWithSelect changeActionWithSelectedValues = changeAction.getBusinessObject().select(context, selectChangeActionCurrentAndPolicy);

			// Get state name to verify below
			String currentStateName = changeActionWithSelectedValues.getSelectData("current");
			String policy = changeActionWithSelectedValues.getSelectData("policy");

			// Check if this is Change Action is a pre-CA
			boolean isPreCa = false;
			// The same completion-exception attribute decides both flags and is compared
			// case-insensitively. A single value can set at most one of them.
			if(changeActionWithSelectedValues.getSelectData("attribute["+ChangeActionUtil.getAttribute_CACompletionException(context)+"]").equalsIgnoreCase("Preprocess")){
				isPreCa = true;
				System.out.println("IS PRE CA");
			}

			// Check if this is Change Action is a Post-CA
			boolean isPostCa = false;
			if(changeActionWithSelectedValues.getSelectData("attribute["+ChangeActionUtil.getAttribute_CACompletionException(context)+"]").equalsIgnoreCase("Postprocess")){
				isPostCa = true;
			}

			// Name of the Complete state of the CA policy
			String completeStateName = PropertyUtil.getSchemaProperty(context, "policy", policy, "state_Complete");

			// CA will be automatically promoted according to its linked CO state
			if (!currentStateName.equals(completeStateName)){

				// The Complete IS Handled by the Business Condition
				changeAction.automatizedActionAtPromote(context, new HashSet<String>(), new HashMap<String, HashSet<String>>());	

			} else {
				// CA will be manual promoted
				if (changeAction.isCaStandalone(context)){

					// The Complete IS Handled by the Business Condition
					changeAction.automatizedActionAtPromote(context, new HashSet<String>(), new HashMap<String, HashSet<String>>());	

				}

				else {

					// CA is Pre or POst Process --> system has to bypass the change Authorization
					String globalRPE = PropertyUtil.getGlobalRPEValue(context, "ECM_COAutomation");
					// When the global RPE ECM_COAutomation is TRUE (case-insensitive), the trigger
					// returns 0 without automating and without the exit log.
					if ((globalRPE != null && !globalRPE.isEmpty()) && globalRPE.equalsIgnoreCase("TRUE")) {
						return 0;
					}

					// A non-standalone CA in Complete that is neither pre- nor post-process is
					// left untouched and accepted.
					if(!isPreCa && !isPostCa) {
						return 0;
					}

					try{
						// The finally below pops even when automation throws, keeping every push
						// paired with one pop.
						ContextUtil.pushContext(context, null, null, null);

						// The Complete IS Handled by the Business Condition
						changeAction.automatizedActionAtPromote(context, new HashSet<String>(), new HashMap<String, HashSet<String>>());	

					} finally {
						ContextUtil.popContext(context);
					}
				}
			}
		} catch(ChangeActionObjectDoesNotExistException e) {
			_log.catching(e);
			String alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ObjectNotAccesible");
			MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage });
			return 1;
		}catch(ChangeActionObjectAlreadyCCException e) {
			_log.catching(e);
			String alertMessage;
			String exceptionMessage = e.getMessage();
			// Display specific message with the concerned Object identifier if it is specified in the exception
			String[] splitedException = exceptionMessage.split("#");

			if(splitedException.length > 1) {
				String objectIdentifier = splitedException[1];
				_log.trace("Object identifier is : {}", objectIdentifier);
				alertMessage = MessageUtil.getMessage(context, objectIdentifier,"EnterpriseChangeMgt.Notice.AutomationFailedObjectAlreadyCCDetailed", null, null, context.getLocale(), "emxEnterpriseChangeMgtStringResource");
				MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage });
			} else {
				alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "EnterpriseChangeMgt.Notice.AutomationFailedObjectAlreadyCC");
				MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage});
			}
			return 1;
		}catch(ChangeActionAutomationProcessException e) {
			_log.catching(e);
			return 1;
		}catch(ChangeActionChangeStatusFailedException e) {
			_log.catching(e);
			return 1;
		}catch(Exception e) {
			_log.catching(e);
			String alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.UnableToAutomatizeCa");
			MqlUtil.mqlCommand(context,"notice $1", new String[] { alertMessage });
			throw e;
		}
		_log.info("Exiting ECM trigger ChangeActionAutomatizedActions");
		return 0;
	}

	/**
	 * Officialize all the associated object
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the concerned Change Action ID
	 * @return int : 0 is ok, 1 is KO
	 */
	public int ChangeActionOfficialize(Context context, String[] args) throws Exception {
		// Officialization never rethrows. Any exception's message becomes the notice, and 1 blocks
		// the transition.
		_log.info("Entering ECM trigger ChangeActionOfficialize");
		startTransaction(context);

		try{
			String changeActionId = args[0];

			ChangeAction changeAction = ChangeActionServices.getChangeAction(context, changeActionId);
			changeAction.officialize(context);

		} catch(Exception e) {
			_log.catching(e);
			String alertMessage = e.getMessage();
			MqlUtil.mqlCommand(context,"notice $1", new String[] { alertMessage });
			return 1;
		}
		_log.info("Exiting ECM trigger ChangeActionOfficialize");
		return 0;
	}

	/**
	 * Will autopromote the CA to the next state if it has no CO
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the Change Action ID
	 * @return int : 0 is ok, 1 is KO
	 */
	public int autopromoteForStandaloneCa(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger autopromoteForStandaloneCa");

		String changeActionId = args[0];

		// No transaction is started and no exception is caught here, so failures propagate
		// unlogged. Success always returns 0.
		ChangeActionServices.autoPromoteIfCaStandalone(context,changeActionId);

		_log.info("Exiting ECM trigger autopromoteForStandaloneCa");
		return 0;
	}

	/**
	 * Verifies if the CA is standalone. If not, verifiers if the CO has reviewers or a Route Template
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the concerned Change Action ID
	 * @return int : 0 is ok, 1 is KO
	 */
	public int checkForReviewersOrRouteTemplate(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger checkForReviewersOrRouteTemplate");

		String changeActionId = args[0];

		// The same route key is used by createAndStartRouteFromTemplateOrReviewers, so the check
		// and the route creation look at the same purpose.
		String routeNameKeyValue = "Approval";
		int hasFailed = 0;

		try{
			hasFailed = ChangeActionChecks.checkChangeActionHasReviewerOrRouteTemplate(context, changeActionId, routeNameKeyValue);
		} catch(Exception e) {
			_log.catching(e);
			throw e;
		}

		_log.info("Exiting ECM trigger checkForReviewersOrRouteTemplate");
		return hasFailed;
	}

	/**
	 * Creates the routes with the route base purpose Approval from the route templates or the reviewers of the CA
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = the concerned Change Action ID
	 * @return int : 0 is ok, 1 is KO
	 */
	public int createAndStartRouteFromTemplateOrReviewers(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger createAndStartRouteFromTemplateOrReviewers");
		startTransaction(context);

		// Must stay equal to the key checked in checkForReviewersOrRouteTemplate.
		String routeNameKeyValue = "Approval";		
		String changeActionId = args[0];

		DomainObject doChangeAction = new DomainObject(changeActionId);
		String currentState = doChangeAction.getInfo(context, "current");
		_log.info("CA current state : {}", currentState);

		// No try here, so any failure propagates unlogged inside the transaction started above.
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, changeActionId);
		changeAction.createRoutesFromTemplateAndReviewers(context, routeNameKeyValue);				

		_log.info("Exiting ECM trigger createAndStartRouteFromTemplateOrReviewers");
		return 0;		
	}

	/**
	 * checks if all the routes were successfully completed
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = The CA Object Id
	 * @param args[1] = the state that every route must be in
	 * @param args[2] = the relationship that connects the routes
	 * @param args[3] = the message for the message key
	 * @param args[4] = the bundle to use
	 * @return int : 0 is ok, 1 is KO
	 */
	public int checkAllRoutesAreCompleted(Context context, String[] args) throws Exception {
		// Initialize
		_log.info("Entering ECM trigger checkAllRoutesAreCompleted");
		String changeActionId = args[0];
		String requiredRouteState = args[1];
		String relPattern = args[2];
		String messageBodyKey = args[3];
		String bundleName = args[4];

		try{
			int hasFailed = ChangeActionChecks.checkChangeActionHasAllRoutesApproved(context, changeActionId, requiredRouteState, relPattern);

			// Display notice
			if(hasFailed == 1) {
				String alertMessage = EnoviaResourceBundle.getProperty(context, bundleName, context.getLocale(), messageBodyKey);
				MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage });
				return 1;
			}
		} catch(Exception e) {
			_log.catching(e);
			throw e;
		}

		_log.info("Exiting ECM trigger checkAllRoutesAreCompleted");
		return 0;
	}

	/**
	 * Promote method of ECProposedRealized to APproved state (called at Approve arrival event)
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = The CA Object Id
	 * @return int : 0 is ok, 1 is KO
	 */
	public int promoteProposedRealizedToApproved(Context context, String[] args) throws Exception {
		_log.info("Entering ECM trigger promoteProposedRealizedToApproved");
		startTransaction(context);

		try{
			String changeActionId = args[0];
			ChangeAction changeAction = ChangeActionServices.getChangeAction(context, changeActionId);

			// Uses the object id of the loaded CA rather than the raw argument.
			ChangeActionServices.promoteProposedRealizedToApprove(context, changeAction.getBusinessObject().getObjectId());	
		} catch(ChangeActionObjectDoesNotExistException e) {
			_log.catching(e);
			String alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ObjectNotAccesible");
			MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage });
			return 1;
		} catch(ChangeActionChangeStatusFailedException e) {
			_log.catching(e);
			return 1;
		} catch(Exception e) {
			_log.catching(e);
			String alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.UnableToAutomatizeCa");
			MqlUtil.mqlCommand(context,"notice $1", new String[] { alertMessage});
			throw e;
		}

		_log.info("Exiting ECM trigger promoteProposedRealizedToApproved");
		return 0;		
	}	

	/**
	 * Promote method of ECRealized ChangeAffectedItem set to APproved state
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = The CA Object Id
	 * @return int : 0 is ok, 1 is KO
	 */
	public int promoteRealizedToApproved(Context context, String[] args) throws Exception {
		_log.info("entering ECM trigger promoteRealizedToApproved");
		startTransaction(context);

		try{
			String changeActionId = args[0];
			ChangeAction changeAction = ChangeActionServices.getChangeAction(context, changeActionId);

			// Same promotion call as promoteProposedRealizedToApproved, with the same exception
			// mapping below.
			ChangeActionServices.promoteProposedRealizedToApprove(context, changeAction.getBusinessObject().getObjectId());	
		} catch(ChangeActionObjectDoesNotExistException e) {
			_log.catching(e);
			String alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ObjectNotAccesible");
			MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage });
			return 1;
		} catch(ChangeActionChangeStatusFailedException e) {
			_log.catching(e);
			return 1;
		}catch(Exception e) {
			_log.catching(e);
			String alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.UnableToAutomatizeCa");
			MqlUtil.mqlCommand(context,"notice $1", new String[] { alertMessage});
			throw e;
		}

		_log.info("Exiting ECM trigger promoteRealizedToApproved");
		return 0;	
	}	

	/**
	 * starts the transaction
	 * @param context the eMatrix <code>Context</code> object
	 */
	public void startTransaction(Context context) throws Exception{
		try {
			// Joins a transaction the caller already holds. Otherwise it starts an update
			// transaction, since start(true) opens one for writing.
			if(!context.isTransactionActive()) {
				context.start(true);
			} 
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Allows or disallows Realized delete
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] contains the ECM ChangeAffectedItem id 
	 * @return int 0 of the deletion is allowed 1 otherwise
	 */
	public int isRealizedDeletionAllowed(Context context, String[] args) throws Exception
	{
		_log.trace ("Realized deletion trigger agent");
		//To avoid trigger door while parsing
		String ChangeLogParsingPropertyValue = System.getenv("ECM_ChangeLogParsing");
		if (ChangeLogParsingPropertyValue != null && ChangeLogParsingPropertyValue.equals("TRUE")) {
			//disable the trigger
			return 0; 
		}
		else {
			_log.trace ("Id passed as argument is : "+ args[0]);
			StringList busSelect = new StringList();
			busSelect.add("from.physicalid");
			String changeId = null;
			try {
				String stringObject[] = {args[0]};

				// Reads the physical id of the relationship's from-end. If several rows come back,
				// the last one wins. If the lookup throws, changeId stays null and the notice
				// carries no id.
				RelationshipWithSelectList relwithSelectList = DomainRelationship.getSelectRelationshipData(context, stringObject, busSelect);
				for(int i=0; i<relwithSelectList.size(); i++) {
					RelationshipWithSelect rs = (RelationshipWithSelect) relwithSelectList.get(i);
					changeId = rs.getSelectData("from.physicalid"); 
				}
			}
			catch (Exception e) {
				_log.trace("Exception thrown..."+e);
			}
			// Apart from the environment switch, deletion is refused with 1 whether or not the
			// lookup succeeded.
			String sAlertText =  EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ChangeDeleteRealized");
			if(changeId != null) {
				// The physical id is appended after the " : B" suffix.
				sAlertText = sAlertText + " : B" + changeId;
			}
			MqlUtil.mqlCommand(context, "notice $1", new String[] { sAlertText });
			_log.error("Error in Ca deletion due to Realized: {} ",sAlertText);
			return 1;
		}
	}

	/**
	 * Allows or disallows ECM Change deletion depending on its state
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] contains the ECM CA object id
	 * @return int 0 of the deletion is allowed 1 otherwise
	 */	
	public int isCaDeletionAllowed(Context context, String[] args) throws Exception
	{
		_log.trace ("Ca deletion trigger agent");
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, args[0]);

		// Disable deletion if CA in work or more
		if (changeAction.isInWorkOrMore(context)){
			String sAlertText = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ChangeDeleteAfterApproval");
			MqlUtil.mqlCommand(context, "notice $1", new String[] { sAlertText });
			_log.error("Error in Ca deletion: {} ",sAlertText);
			return 1;
		}

		_log.trace ("Ca is prepare state");

		// Disable deletion if CA has Realized
		if (changeAction.hasRealized(context)){
			String sAlertText = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.ChangeDeleteRealized");
			MqlUtil.mqlCommand(context, "notice $1", new String[] { sAlertText });
			_log.error("Error in Ca deletion: {} ",sAlertText);
			return 1;
		}

		return 0;
	}

	/**
	 * Ownership trigger, only traces its call
	 */
	public int addOwnership(Context context, String[] args) throws Exception
	{
		// Always returns 0, so it never blocks the ownership change.
		_log.trace ("Ca addOwnership Trigger");
        return (0);
	}

	
	/**
	 * check Reviewers and Baseline before CA promotion
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = CA id
	 * @throws Exception
	 */
	public int checkReviewersAndBaseline(Context context, String[] args)
	        throws Exception
	{
		_log.trace ("entering checkReviewersAndBaseline with input {}", args[0]);
		String changeActionId = args[0];		

		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, changeActionId);
		// checkReviewersAndBaseline returns true when the CA passes, hence the negation. A failure
		// is logged but sends no notice.
		boolean pbReviewer = (!changeAction.checkReviewersAndBaseline(context)); 

		if (pbReviewer)
		{
			_log.error("Error in checkReviewersAndBaseline");
			return 1;
		}
		_log.trace ("exiting checkReviewersAndBaseline");
		return 0;
	}

	/**
	 * Checks authorized users to Own CA (depending on baseline : CoreBaseline - Contributor / else Leader)
	 * @param context the eMatrix <code>Context</code> object
	 * @param args[0] = CA ID
	 * @return int : 0 is ok, 1 is KO
	 */
	public int checkOwnerAndBaseline(Context context, String[] args) throws Exception {
		_log.trace ("entering checkOwnerAndBaseline with input {}", args[0]);
		String alertMessage = "";

		// A person allowed to own the CA passes with 0 and no notice.
		if (!ChangeActionUtil.isPersonAllowedToBeOwner(context, args[0])) {
			String ownerBaselineMode = ChangeActionUtil.getChangeOwnerBaselineExpression(context);
			// The mode is compared case-insensitively. Any mode other than Leader gets the
			// contributor message.
			if (ownerBaselineMode.equalsIgnoreCase("Leader")) {
				alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.OnlyLeaderCanOwnCA");
			} else {
				alertMessage = EnoviaResourceBundle.getProperty(context, "emxEnterpriseChangeMgtStringResource", context.getLocale(), "UnifiedChangeMgt.Notice.OnlyAtLeastContributorCanOwnCA");
			}
			MqlUtil.mqlCommand(context, "notice $1", new String[] { alertMessage });
			return 1;
		}

		_log.trace ("exiting checkOwnerAndBaseline");
		return 0;
	}
}
