/*
 * Handles a change stamp passed as the first trigger argument and brings the change-control state
 * of every object touched under that stamp up to date. It switches to the superuser context and
 * commits any open transaction. It then opens update transactions tagged with the stamp, collects
 * the change actions for the stamp, their realized operations and their objects, and passes them
 * to the VPLM post-processing sync. That sync returns a map from mirror ids to known ids. Impact
 * analysis then sets the authority, part-control, interface and change-id attributes on each
 * object, and each mirror takes the value computed for the object it maps to. The finally block
 * pops the context pushed by goSuperUser.
 */
import com.dassault_systemes.enovia.changeaction.impl.ChangeAction;
import com.dassault_systemes.enovia.changeaction.impl.ChangeActionUtil;
import com.dassault_systemes.enovia.changeaction.impl.RealizedOperation;
import com.dassault_systemes.enovia.changeaction.servicesimpl.ChangeActionServices;
import com.dassault_sytemes.vplmintegration.unifiedchange.factory.VPLMJChangeCollaborationFactory;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnifiedChangeActionTriggers_mxJPO
{

    /**
     * The logger is obtained for ChangeAction.class, so these trace, warn and error messages
     * appear under that class's logger name and not under this trigger's.
     */
    private static final XLogger _logger = XLoggerFactory.getXLogger(ChangeAction.class);

    public UnifiedChangeActionTriggers_mxJPO(){
        super();
    }

    /* event code : FT
     * methods for real time on CA 
     * */
    public int ChangeLogOnFT(Context context, String[] args) throws Exception
    {
        
        // The trigger entry point: args[0] must hold the change stamp, and an empty args array
        // fails with an exception that is rethrown after the user is restored. The method returns
        // 0 both on the early exit and after full processing. It only signals failure by throwing,
        // and the exit-time trace is written only on the full path.
        _logger.trace("Entry Time in the trigger FT JPO : {}", System.currentTimeMillis());
        
        try
        {       
            // use context as superuser context for the rest of the operation
            // to avoid user access rights issues
            this.goSuperUser(context);
             
            // The stamp is logged before it is read into a variable, so it is already in the trace
            // if anything after this fails.
            _logger.trace("CESTAMP Input is : "+args[0]);
            
            String ceStamp = args[0];
           // Commit the transaction if one is active.
            if(context.isTransactionActive())
            {
                // The open transaction is committed first because a new transaction carrying the
                // stamp is started right after, and it can only be started once the previous one
                // is closed.
                context.commit();
            }
           
            // Start new transaction.
            TransactionParameters param = new TransactionParameters();
            // The same param object, with update mode and the stamp, is reused for every later
            // context.start call, so each transaction in this method is tagged with the same
            // stamp.
            param.setUpdate(true);
            param.setCeStamp(ceStamp);
            context.start(param);
            
            // Returns the change action ids associated with the stamp; their processing order
            // decides which change action an object is attached to in mapForObjectId.
            List <String> changeActionListToProcess = ChangeActionUtil.getChangesAssociatedToCeStamp(context,ceStamp);
            // With no CA for the stamp nothing else runs: the transaction is committed, and the
            // finally block still restores the user.
            if(changeActionListToProcess.size()==0){
                _logger.trace("No Changes this is not necessary");
                context.commit();
                return 0;
            }

            // realizedOperationList gathers operations from all change actions. mapForObjectId
            // maps each object to its first change action. changeActionCompletedList holds the
            // change actions found in their Complete state. totalObjectList keeps each object id
            // once, in first-seen order.
            List <RealizedOperation> realizedOperationList = new ArrayList<>();
            Map<String,String> mapForObjectId = new HashMap<>();
            List <String> changeActionCompletedList = new ArrayList<>();
            List<String> totalObjectList = new ArrayList<>();

            for (String objChangeActionId : changeActionListToProcess) {

                // Null or empty ids are skipped, so they add no operations and no objects.
                if(objChangeActionId != null && !objChangeActionId.isEmpty())
                {
                    ChangeAction changeAction=new ChangeAction(context, objChangeActionId);
    
                    ArrayList<RealizedOperation> realizedOperationForCA = new ArrayList<>();
    
                   // The passed list is filled with this change action's realized operations, and
                   // the returned ids are the objects touched under the stamp.
                   List<String> objectIdList = changeAction.processTransactionsAndUpdateRealizedChangeOnFT(context,ceStamp, objChangeActionId,realizedOperationForCA);
    
                   // check the value of the current CA to see if it is completed or not after the transaction...
                   StringList selectList = new StringList();
                   selectList.add("policy");
                   selectList.add("current");
                   selectList.add("physicalid");
                   
                   // The change action is read back after its transactions were processed, so a
                   // change action promoted during that processing counts as completed here.
                   BusinessObjectWithSelect bowsAfterPromote = changeAction.getBusinessObject().select(context,selectList);
                   // get the state complete
                   String stateCA_Complete = PropertyUtil.getSchemaProperty(context, "policy", bowsAfterPromote.getSelectData("policy"), "state_Complete");
                   _logger.trace("stateCA_Complete : {}",stateCA_Complete);
                   _logger.trace("ca current : {}",bowsAfterPromote.getSelectData("current"));
                   // The comparison is exact and case-sensitive. Objects whose first change action
                   // lands in this list later get a blank change id and "ANY" on the impacted
                   // path, unless the matching environment variable sends them to "ANY" earlier.
                   if(bowsAfterPromote.getSelectData("current").equals(stateCA_Complete)){
                       changeActionCompletedList.add(objChangeActionId);
                   }
               
                   realizedOperationList.addAll(realizedOperationForCA);
                   
                   // Example: if CA1 returns [o1, o2] and CA2 returns [o2, o3], the map becomes
                   // o1→CA1, o2→CA1, o3→CA2, and totalObjectList becomes [o1, o2, o3].
                   for(String objId : objectIdList) {
                       
                       // map each object to the first CA it was found with,
                       // so that every object is attached to only one CA
                       if(mapForObjectId.get(objId) == null){
                           _logger.trace("object found : {} attached to CA : {}",objId,objChangeActionId);
                           mapForObjectId.put(objId, objChangeActionId);
                           
                           // put full list for the sync algorithm
                           totalObjectList.add(objId);
                       }
                   }
                }
                
            }
            
            // Carefully check the list of objects, they should be existing..
            List<String> existingTotalObjectList = new ArrayList<String>();
            // Ids that do not exist, or whose lookup throws, are dropped with a warning. Only
            // existing objects reach the sync and the batch select, so one bad id does not stop
            // the others.
            for (String objId : totalObjectList)
            {
                try {
                    BusinessObject tempBusObject = new BusinessObject(objId);
                
                    if(tempBusObject.exists(context)){
                        existingTotalObjectList.add(objId);
                    }
                } catch (Exception e) {
                    _logger.warn("Exception processing id : {}",objId);
                }
            }

            // Commit the transaction
            context.commit();
            
            // re-start the transaction
            context.start(param);
          
            // call the synchronization algorithm
            _logger.trace("Call the synchronization algorithm");
            // handle post processing as the objects have been updated and modified already
            Map<String, String> mirrorToKnownIdMap = new HashMap<>();
            // If the sync throws, its transaction is aborted and mirrorToKnownIdMap stays empty.
            // No mirror ids are then added, and every object is handled as a non-mirror below.
            try{
               // directly call the VPLM Factory method 
               List<RealizedOperation> realizedOperationList_forSync = new ArrayList<>();
               // The realized operations are copied into a new list, so the sync receives its own
               // list instance and realizedOperationList itself is not handed over.
               for (RealizedOperation objectRealOper : realizedOperationList){
                   realizedOperationList_forSync.add(objectRealOper);
               }
               // The returned map's keys are mirror ids and its values are the already known ids
               // they mirror. Both are used below to skip mirrors and then copy their value.
               mirrorToKnownIdMap =
                       VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction().postProcessingSync(context, changeActionListToProcess, realizedOperationList_forSync, existingTotalObjectList);
           
            // Commit the transaction
            context.commit();
               
            }
            catch(Exception ex)
            {
                _logger.error("Error during sync process : "+ex.getMessage());
                _logger.catching(ex);
                // Abort the transaction
                context.abort(); 
            }
            
            // Start transaction
            context.start(param);
            
            
            for (Map.Entry<String, String> entrySet : mirrorToKnownIdMap.entrySet()) {
                String mirrorId = entrySet.getKey();
                
                _logger.trace("mirrorId is : {}",mirrorId );
                
                // Mirror ids are appended so that the batch select below reads their data together
                // with the other objects.
                if(mirrorId != null && !mirrorId.isEmpty()){
                    // Add the mirror objects into the existing objects list, need to process them...
                    existingTotalObjectList.add(mirrorId);
                    
                }
            }
            
            ChangeActionServices changeActionServices = new ChangeActionServices();
            
            // call the impact Analysis 
            _logger.trace("running impact analysis tool..");
            // The result is keyed by id. An object counts as impacted only when its entry is
            // present and non-empty.
            Map<String,Map<String,String>> pIdMap = changeActionServices.getImpactsFromListObject(context, existingTotalObjectList);
           
          // Default activation should be done here...
            String varIRPC = System.getenv("ECM_ActiveUCCIRPC");
           _logger.trace("Default activation should be done here...");
           _logger.trace("varIRPC is : {}",varIRPC);
          
            String varER = System.getenv("ECM_ActiveUCCER");
            _logger.trace("varER is : {}",varER);
           
            final String SELECT_PHYSICALID ="physicalid";
           
            // The interface name comes from ChangeActionUtil. The select returns TRUE or FALSE,
            // and the add-interface steps below run only when it is null or FALSE.
            String SELECT_ISINTERFACE = "interface["+ChangeActionUtil.getInterface_ChangeControl(context)+"]";
            String SELECT_OLDATTRIBUTE = "attribute[PLMReference.V_AuthorityControl]";
            String SELECT_OLDPARTATTRIBUTE = "attribute[Change Controlled]";
            String SELECT_KINDOF = "type.kindof[PLMReference]";
            String SELECT_KINDOF_PART = "type.kindof[Part]";
            String SELECT_HAS_CFG_CONTEXT = "attribute[PLMReference.V_hasConfigContext]";
            String SELECT_EFFECTIVITY_KIND = "attribute[PLMReference.V_EffectivityKind]";
            String SELECT_POLICY = "policy";
          
            // These selects cover the object kind (PLMReference or Part), the two attributes
            // forced to TRUE, the effectivity hints used by the impacted path, the interface flag,
            // physicalid and policy.
            StringList objectSelects = new StringList();
            objectSelects.add(SELECT_ISINTERFACE);
            objectSelects.add(SELECT_OLDATTRIBUTE);
            objectSelects.add(SELECT_OLDPARTATTRIBUTE);
            objectSelects.add(SELECT_KINDOF);
            objectSelects.add(SELECT_KINDOF_PART);
            objectSelects.add(SELECT_HAS_CFG_CONTEXT);
            objectSelects.add(SELECT_EFFECTIVITY_KIND);
            objectSelects.add(SELECT_PHYSICALID);
            objectSelects.add(SELECT_POLICY);
          
            _logger.trace("Query data on all the business objects");
            // One batch select reads all objects, including mirrors, so the loops below make no
            // further selects per object except the Effectivity Framework print.
            List<BusinessObjectWithSelect> bwsList = BusinessObject.getSelectBusinessObjectData(context, existingTotalObjectList.toArray(new String[existingTotalObjectList.size()]), objectSelects);
            Map<String,BusinessObjectWithSelect> mapPhysicalIdToBusinessObject = new HashMap<>();
            for (BusinessObjectWithSelect objBusinessObjectWithSelect : bwsList) {
               String physicalIdKey = objBusinessObjectWithSelect.getSelectData(SELECT_PHYSICALID);
               
               // This check only affects logging; an entry with a null or empty physicalid is
               // still put into the map, and HashMap accepts a null key.
               if(physicalIdKey != null && !physicalIdKey.isEmpty()){
                   _logger.trace("Adding in key : "+physicalIdKey);
               }
               
               _logger.trace("Adding in value : "+objBusinessObjectWithSelect.toString());
               // Keys are the selected physicalid. The later lookups into pIdMap,
               // mirrorToKnownIdMap and mapForObjectId use this same key.
               mapPhysicalIdToBusinessObject.put(physicalIdKey, objBusinessObjectWithSelect);
            }
            
            Map <String,String> mapPhysicalIdToCCValue = new HashMap<>();
          
            // Each object gets a value in mapPhysicalIdToCCValue: "ANY" or the id of its change
            // action. The mirror loop below reuses that value.
            for (Map.Entry<String, BusinessObjectWithSelect> entrySet : mapPhysicalIdToBusinessObject.entrySet()) {
                String pid = entrySet.getKey();
                
                _logger.trace("pid is : {}",pid);
               
                // check if it is confirmed a mirror object, if yes we don't modify this Object as it is evaluated from a different object
                if(mirrorToKnownIdMap.get(pid) != null){
                   // Mirrors are skipped here and get no map entry of their own. They are handled
                   // after this loop with the value of the object they mirror.
                   continue;
                }
               
                _logger.trace("is not a mirror object");
               
                boolean isImpacted = false;
                if (pIdMap.get(pid) != null && !pIdMap.get(pid).isEmpty())
                {
                    isImpacted = true;
                }
               
                _logger.trace("isImpacted is : {}",isImpacted);
               
                // Non-impacted objects always end with "ANY" in the map. Whether their interface
                // and change id are touched depends only on the object kind and the environment
                // variables.
                if(!isImpacted){
                    
                    BusinessObjectWithSelect bwsObj = entrySet.getValue();
                    // An entry with a null value is skipped without a map entry, so any mirror
                    // pointing at it is skipped later as well.
                    if(bwsObj == null){
                        continue;
                    }
                    
                    String oldAttribute = bwsObj.getSelectData(SELECT_OLDATTRIBUTE);
                    _logger.trace("oldAttribute is : {}",oldAttribute);
                    String oldPartAttribute = bwsObj.getSelectData(SELECT_OLDPARTATTRIBUTE);
                    _logger.trace("oldPartAttribute is : {}",oldPartAttribute);
                    String kindOf = bwsObj.getSelectData(SELECT_KINDOF);
                    _logger.trace("kindOf is : {}",kindOf);
                    String kindOfPart = bwsObj.getSelectData(SELECT_KINDOF_PART);
                    _logger.trace("kindOfPart is : {}",kindOfPart);
                   
                    // check interface value, if any...
                    String isInterface = bwsObj.getSelectData(SELECT_ISINTERFACE);
                    _logger.trace("isInterface is : {}",isInterface);
                   
                    String hasCfgContext = bwsObj.getSelectData(SELECT_HAS_CFG_CONTEXT);
                    _logger.trace("hasCfgContext is : {}",hasCfgContext);
                   
                    String effectivityKind = bwsObj.getSelectData(SELECT_EFFECTIVITY_KIND);
                    _logger.trace("effectivityKind is : {}",effectivityKind);
                   
                   // kindOf is compared case-sensitively with "TRUE". The stored attribute is
                   // compared case-insensitively, so "true" is left alone, while "FALSE" or a
                   // missing value is overwritten with TRUE.
                   if(kindOf!=null && kindOf.equals("TRUE"))
                   {
                       // Set the old attribute on the objects.
                      
                       _logger.trace("Set the old attribute for IRPC");
                       if(oldAttribute != null){
                           if(!oldAttribute.equalsIgnoreCase("TRUE")){
                               _logger.trace("call to set");
                               DomainObject domainObj = new DomainObject(pid);
                               domainObj.setAttributeValue(context, "PLMReference.V_AuthorityControl", "TRUE");
                           }
                       }
                       else{
                           _logger.trace("call to set");
                           DomainObject domainObj = new DomainObject(pid);
                           domainObj.setAttributeValue(context, "PLMReference.V_AuthorityControl", "TRUE");
                        }
                    }
                     
                    // Parts get "Change Controlled" set to "True" when the current value is
                    // missing or not TRUE in any case. An object matching both kinds gets both
                    // attributes set.
                    if(kindOfPart!=null && kindOfPart.equals("TRUE"))
                    {
                        _logger.trace("Set the old attribute for Part");
                        if(oldPartAttribute != null){
                            if(!oldPartAttribute.equalsIgnoreCase("TRUE"))
                                {
                                    _logger.trace("call to set");
                                    DomainObject domainObj = new DomainObject(pid);
                                    domainObj.setAttributeValue(context, "Change Controlled", "True");
                                }
                           }
                           else{
                               _logger.trace("call to set");
                               DomainObject domainObj = new DomainObject(pid);
                               domainObj.setAttributeValue(context, "Change Controlled", "True");
                        }
                    }

                   // True when the variable matching the object's kind is null or empty:
                   // ECM_ActiveUCCIRPC for kindOf "TRUE", ECM_ActiveUCCER otherwise. Example:
                   // kindOf "TRUE" with ECM_ActiveUCCIRPC unset adds the interface and clears the
                   // change id, while kindOf "FALSE" with ECM_ActiveUCCER="1" changes neither.
                   if((((varIRPC == null) || (varIRPC.isEmpty())) && (kindOf!=null && kindOf.equals("TRUE"))) || (((varER==null) || (varER.isEmpty())) && (((kindOf==null) || ((kindOf!=null) && (!kindOf.equals("TRUE")))))))
                   {
                       // Add interface
                      if(isInterface == null || isInterface.equalsIgnoreCase("FALSE")) {
                          // The MQL is parameterized: $1 is the object id and $2 the
                          // change-control interface name.
                          MqlUtil.mqlCommand(context, "modify bus $1 add interface $2",new String[]{pid,ChangeActionUtil.getInterface_ChangeControl(context)});
                      }
                         

                      // set the attribute to blank
                      MqlUtil.mqlCommand(context, "modify bus $1 $2 $3",new String[]{pid,ChangeActionUtil.getAttribute_ChangeId(context),""});
                   }
                  
                   // put value in the map
                   mapPhysicalIdToCCValue.put(pid, "ANY");
                    
                } else {

                    BusinessObjectWithSelect bwsObj = entrySet.getValue();
                    if(bwsObj == null){
                        continue;
                    }

                    String oldAttribute = bwsObj.getSelectData(SELECT_OLDATTRIBUTE);
                    _logger.trace("oldAttribute is : {}",oldAttribute);
                    String oldPartAttribute = bwsObj.getSelectData(SELECT_OLDPARTATTRIBUTE);
                    _logger.trace("oldPartAttribute is : {}",oldPartAttribute);
                    String kindOf = bwsObj.getSelectData(SELECT_KINDOF);
                    _logger.trace("kindOf is : {}",kindOf);
                    String kindOfPart = bwsObj.getSelectData(SELECT_KINDOF_PART);
                    _logger.trace("kindOfPart is : {}",kindOfPart);

                    // check interface value, if any...
                    String isInterface = bwsObj.getSelectData(SELECT_ISINTERFACE);
                    _logger.trace("isInterface is : {}",isInterface);

                    String hasCfgContext = bwsObj.getSelectData(SELECT_HAS_CFG_CONTEXT);
                    _logger.trace("hasCfgContext is : {}",hasCfgContext);

                    String effectivityKind = bwsObj.getSelectData(SELECT_EFFECTIVITY_KIND);
                    _logger.trace("effectivityKind is : {}",effectivityKind);

                    String policy = bwsObj.getSelectData(SELECT_POLICY);
                    _logger.trace("policy is : {}",policy);

                    if(kindOf!=null && kindOf.equals("TRUE"))
                    {
                        _logger.trace("Set the old attribute for IRPC");
                        if(oldAttribute != null){
                            if(!oldAttribute.equalsIgnoreCase("TRUE")){
                                _logger.trace("call to set");
                                DomainObject domainObj = new DomainObject(pid);
                                domainObj.setAttributeValue(context, "PLMReference.V_AuthorityControl", "TRUE");
                            }
                        }
                        else{
                            _logger.trace("call to set");
                            DomainObject domainObj = new DomainObject(pid);
                            domainObj.setAttributeValue(context, "PLMReference.V_AuthorityControl", "TRUE");
                        }
                    }

                    if(kindOfPart!=null && kindOfPart.equals("TRUE"))
                    {
                        _logger.trace("Set the old attribute for Part");
                        if(oldPartAttribute != null){
                            if(!oldPartAttribute.equalsIgnoreCase("TRUE"))
                            {
                                _logger.trace("call to set");
                                DomainObject domainObj = new DomainObject(pid);
                                domainObj.setAttributeValue(context, "Change Controlled", "True");
                            }
                        }
                        else{
                            _logger.trace("call to set");
                            DomainObject domainObj = new DomainObject(pid);
                            domainObj.setAttributeValue(context, "Change Controlled", "True");
                        }

                    }
                   
                   // This is the exact negation of the condition used on the non-impacted path:
                   // the variable matching the object's kind is set. Such objects get "ANY" and
                   // skip the interface and change-id steps entirely.
                   if((((varIRPC != null) && (!varIRPC.isEmpty())) || (kindOf==null || !kindOf.equals("TRUE"))) && (((varER!=null) && (!varER.isEmpty())) || (kindOf!=null && kindOf.equals("TRUE"))))
                   {
                       mapPhysicalIdToCCValue.put(pid, "ANY");
                       continue;
                   }
                  
                   // Add interface
                   if(isInterface == null || isInterface.equalsIgnoreCase("FALSE")) {
                      MqlUtil.mqlCommand(context, "modify bus $1 add interface $2",new String[]{pid,ChangeActionUtil.getInterface_ChangeControl(context)});
                   }
                  
                   boolean isEffectiveTool = false;

                   // Example: kindOf "TRUE" with effectivityKind "2" is effective, while
                   // effectivityKind "0" or empty counts only if hasCfgContext is TRUE. Because &&
                   // binds tighter than ||, the hasCfgContext test and the effectivityKind test
                   // are alternatives.
                   if((kindOf!=null && kindOf.equals("TRUE")) && (((hasCfgContext!=null && hasCfgContext.equalsIgnoreCase("TRUE") || ((effectivityKind!=null) && (!effectivityKind.isEmpty()) && (!effectivityKind.equalsIgnoreCase("0")))))))
                   {
                      isEffectiveTool = true;
                   }
                   else if(policy!=null && policy.equals(PropertyUtil.getSchemaProperty(context, "policy_ConfiguredPart")))
                   {
                      isEffectiveTool = true;
                   }
                   else
                   {
                      // As a last check, an MQL print with dump asks whether a from relationship
                      // has the Effectivity Framework interface. Only a case-insensitive "TRUE"
                      // result marks the object effective.
                      String hasEffectivityFramework = MqlUtil.mqlCommand(context,"print bus $1 select $2 dump",new String[]{pid,"from[|interface[Effectivity Framework]==TRUE]"});
                      _logger.trace("enoEffectivity is : {}",hasEffectivityFramework);
                      if(hasEffectivityFramework != null)
                        {
                            if(hasEffectivityFramework.equalsIgnoreCase("TRUE"))
                           {
                              isEffectiveTool = true;
                            }
                      }
                   }
                  
                   // need to retrieve data on the object to see if we can put the Changeed Attached or not
                   if(isEffectiveTool || changeActionCompletedList.contains(mapForObjectId.get(pid)))
                   {
                       // set the attribute to blank if FT tool
                       MqlUtil.mqlCommand(context, "modify bus $1 $2 $3",new String[]{pid,ChangeActionUtil.getAttribute_ChangeId(context),""});
                       // Effective objects, and objects whose change action is complete, get a
                       // blank change id and the value "ANY".
                       mapPhysicalIdToCCValue.put(pid, "ANY");
                   }
                   else
                   {
                       // set the attribute
                       MqlUtil.mqlCommand(context, "modify bus $1 $2 $3",new String[]{pid,ChangeActionUtil.getAttribute_ChangeId(context),mapForObjectId.get(pid)});
                       // put value in the map
                       mapPhysicalIdToCCValue.put(pid, mapForObjectId.get(pid));
                   }
                }
            }
           
            // Process mirror objects, using the value computed for the object they mirror
           _logger.trace("Processing mirror objects..");
           // Both ids must be non-empty. A known object with no recorded value, such as one
           // skipped above, leaves its mirror untouched.
           for (Map.Entry<String, String> entrySet : mirrorToKnownIdMap.entrySet()) {
               
               String mirrorId = entrySet.getKey();
               
               _logger.trace("mirrorId is : {}",mirrorId );
               
               String alreadyKnownObjectId = entrySet.getValue();
               
               _logger.trace("alreadyKnownObjectId is : {}",alreadyKnownObjectId );
               
               if(mirrorId != null && alreadyKnownObjectId != null && !mirrorId.isEmpty() && !alreadyKnownObjectId.isEmpty()){
                   
                   // need to retrieve the value with the alreadyKnownObjectId
                    String CCValue = mapPhysicalIdToCCValue.get(alreadyKnownObjectId);

                    _logger.trace("CCValue is : {}",CCValue );
                   
                    if(CCValue==null || CCValue.isEmpty()){
                        continue;
                    } 
                    
                    // get the object from the pid
                    BusinessObjectWithSelect bwsObj = mapPhysicalIdToBusinessObject.get(mirrorId);
                    
                    String oldAttribute = bwsObj.getSelectData(SELECT_OLDATTRIBUTE);
                    String oldPartAttribute = bwsObj.getSelectData(SELECT_OLDPARTATTRIBUTE);
                    String kindOf = bwsObj.getSelectData(SELECT_KINDOF);
                    String kindOfPart = bwsObj.getSelectData(SELECT_KINDOF_PART);

                    // check interface value, if any...
                    String isInterface = bwsObj.getSelectData(SELECT_ISINTERFACE);

                    String hasCfgContext = bwsObj.getSelectData(SELECT_HAS_CFG_CONTEXT);

                    String effectivityKind = bwsObj.getSelectData(SELECT_EFFECTIVITY_KIND);

                    String policy = bwsObj.getSelectData(SELECT_POLICY);

                    // With "ANY", the mirror follows the non-impacted rules: it gets the same
                    // attribute updates and the same environment-variable condition as its known
                    // object had.
                    if(CCValue.equals("ANY")){
                        if(kindOf!=null && kindOf.equals("TRUE"))
                        {
                            _logger.trace("Set the old attribute for IRPC");
                            if(oldAttribute!=null){
                                if(!oldAttribute.equalsIgnoreCase("TRUE")){
                                    DomainObject domainObj = new DomainObject(mirrorId);
                                    domainObj.setAttributeValue(context, "PLMReference.V_AuthorityControl", "TRUE");
                                }
                            }
                            else{
                                DomainObject domainObj = new DomainObject(mirrorId);
                                domainObj.setAttributeValue(context, "PLMReference.V_AuthorityControl", "TRUE");
                            }
                        }

                        if(kindOfPart!=null && kindOfPart.equals("TRUE")){
                            _logger.trace("Set the old attribute for Part");
                            if(oldPartAttribute!=null){
                                if(!oldPartAttribute.equalsIgnoreCase("TRUE"))
                                {
                                    DomainObject domainObj = new DomainObject(mirrorId);
                                    domainObj.setAttributeValue(context, "Change Controlled", "True");
                                }
                            }
                            else{
                                DomainObject domainObj = new DomainObject(mirrorId);
                                domainObj.setAttributeValue(context, "Change Controlled", "True");
                            }
                        }

                        if((((varIRPC == null) || (varIRPC.isEmpty())) && (kindOf!=null && kindOf.equals("TRUE"))) || (((varER==null) || (varER.isEmpty())) && (((kindOf==null) || ((kindOf!=null) && (!kindOf.equals("TRUE")))))))
                        {
                            // Add interface
                            if(isInterface == null || isInterface.equalsIgnoreCase("FALSE")) {
                                MqlUtil.mqlCommand(context, "modify bus $1 add interface $2",new String[]{mirrorId,ChangeActionUtil.getInterface_ChangeControl(context)});
                            }

                            // set the attribute to blank
                            MqlUtil.mqlCommand(context, "modify bus $1 $2 $3",new String[]{mirrorId,ChangeActionUtil.getAttribute_ChangeId(context),""});
                        }

                    } else {
                          
                            if(kindOf!=null && kindOf.equals("TRUE"))
                            {
                                _logger.trace("Set the old attribute for IRPC");
                                if(oldAttribute != null){
                                    if(!oldAttribute.equalsIgnoreCase("TRUE")){
                                        DomainObject domainObj = new DomainObject(mirrorId);
                                        domainObj.setAttributeValue(context, "PLMReference.V_AuthorityControl", "TRUE");
                                    }
                                }
                                else{
                                    DomainObject domainObj = new DomainObject(mirrorId);
                                    domainObj.setAttributeValue(context, "PLMReference.V_AuthorityControl", "TRUE");
                                }
                            }
                            
                            if(kindOfPart!=null && kindOfPart.equals("TRUE"))
                            {
                                _logger.trace("Set the old attribute for Part");
                                if(oldPartAttribute != null){
                                   if(!oldPartAttribute.equalsIgnoreCase("TRUE"))
                                   {
                                       DomainObject domainObj = new DomainObject(mirrorId);
                                       domainObj.setAttributeValue(context, "Change Controlled", "True");
                                   }
                                }
                                else{
                                           DomainObject domainObj = new DomainObject(mirrorId);
                                           domainObj.setAttributeValue(context, "Change Controlled", "True");
                                    }
                            }

                            // Same negated condition as on the impacted path: when the variable
                            // matching the mirror's kind is set, only the two attributes above are
                            // changed.
                            if((((varIRPC != null) && (!varIRPC.isEmpty())) || (kindOf==null || !kindOf.equals("TRUE"))) && (((varER!=null) && (!varER.isEmpty())) || (kindOf!=null && kindOf.equals("TRUE"))))
                            {
                                // nothing to do for the moment
                            } else {

                                // Add interface
                                if(isInterface == null || isInterface.equalsIgnoreCase("FALSE")) {
                                    MqlUtil.mqlCommand(context, "modify bus $1 add interface $2",new String[]{mirrorId,ChangeActionUtil.getInterface_ChangeControl(context)});
                                }
                                       
                                boolean isEffectiveTool = false;

                                // The same three effectivity checks as for impacted objects are
                                // run on the mirror's own data, so a mirror can be effective while
                                // the object it mirrors is not.
                                if((kindOf!=null && kindOf.equals("TRUE")) && (((hasCfgContext!=null && hasCfgContext.equalsIgnoreCase("TRUE") || ((effectivityKind!=null) && (!effectivityKind.isEmpty()) && (!effectivityKind.equalsIgnoreCase("0")))))))
                                {
                                    isEffectiveTool = true;
                                }
                                else if(policy!=null && policy.equals(PropertyUtil.getSchemaProperty(context, "policy_ConfiguredPart")))
                                {
                                    isEffectiveTool = true;
                                }
                                else
                                {
                                       String hasEffectivityFramework = MqlUtil.mqlCommand(context,"print bus $1 select $2 dump",new String[]{mirrorId,"from[|interface[Effectivity Framework]==TRUE]"});
                                       if(hasEffectivityFramework != null)
                                         {
                                             if(hasEffectivityFramework.equalsIgnoreCase("TRUE"))
                                            {
                                                isEffectiveTool = true;
                                             }
                                       }
                                }
                                
                                // need to retrieve data on the object to see if we can put the Changeed Attached or not
                                if(isEffectiveTool) {
                                    // set the attribute to blank if FT tool
                                    MqlUtil.mqlCommand(context, "modify bus $1 $2 $3",new String[]{mirrorId,ChangeActionUtil.getAttribute_ChangeId(context),""});
                                }
                                else
                                {
                                    // set the attribute
                                    MqlUtil.mqlCommand(context, "modify bus $1 $2 $3",new String[]{mirrorId,ChangeActionUtil.getAttribute_ChangeId(context),CCValue});
                                }
                            }
                        }
               }
           }

            // Commit the transaction        
            context.commit();
            }
        
        catch (Exception e)
        {
            // The stack trace is printed and the exception is rethrown unchanged. The finally
            // block still pops the pushed context before the exception leaves the method.
            e.printStackTrace();
            throw e;
        }
       
        // restore user context
        finally {
            // This runs on every exit from the try, including the early return when the stamp has
            // no change action, so each push in goSuperUser is matched by one pop.
            this.restoreUser(context);
        }

        _logger.trace("Exit Time in the trigger FT JPO : {}", System.currentTimeMillis());
       
        return 0;
      }

    public int ChangeLogCreationActionTransaction2(Context context, String[] args) throws Exception
    {
        return 0;
    }

    private void goSuperUser(Context context)
            throws MatrixException
    {
        // Pushes a context with null user, password and vault. restoreUser pops it, so the two
        // calls must stay paired.
        ContextUtil.pushContext(context, null, null, null);
    }
    
    private void restoreUser(Context context)
            throws MatrixException
    {
        // Pops the context pushed by goSuperUser, returning to the calling user's context.
        ContextUtil.popContext(context);
    }
}
