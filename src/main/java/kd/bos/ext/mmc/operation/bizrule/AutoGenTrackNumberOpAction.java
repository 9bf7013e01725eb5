/*
 * Generates track numbers for a bill operation and writes them onto the bills inside the
 * operation's transaction. onPreparePropertys loads the enabled lot code rule and the
 * bd_manustrconfig record for this bill, builds a parameter map of column names, and adds those
 * columns to the loaded fields. beginOperationTransaction sends the bills to
 * TrackNumberService.autoGenerateTrackNumber in a separate new transaction and copies the returned
 * numbers onto bill headers or entry rows, keyed by primary key. Numbers the service lists for
 * deletion are kept in instance state and deleted in afterExecuteOperationTransaction.
 * rollbackOperation deletes the numbers of every row in the rolled-back bills.
 */
package kd.bos.ext.mmc.operation.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class AutoGenTrackNumberOpAction extends AbstractOpBizRuleAction {

    private static final Log log = LogFactory.getLog(AutoGenTrackNumberOpAction.class);
    /**
     * Holds the set the service returns under "DELTRACKNUMBER". beginOperationTransaction replaces
     * it, and the numbers are deleted only after the operation's transaction has finished.
     */
    private Set<String> delTrackNumbers = new HashSet<String>(16);

    private boolean isFromListOP = false;
    private List<DynamicObject[]> listBills = new ArrayList<DynamicObject[]>(16);
    /**
     * Reply from autoGenerateTrackNumber: track numbers keyed by the string primary key of a bill
     * or entry row, plus the special keys "ERROR" and "DELTRACKNUMBER".
     */
    private Map<String, Object> sns;
    /**
     * Request map built by getBillParams and shared by all callbacks. When it is null, later
     * callbacks treat the rule as not applying and do nothing.
     */
    private Map<String, Object> params;

    private DynamicObject rule;
    private DynamicObject manuStrConfig;

    /**
     * Keys of the params map sent to the service. Values under the COL_ keys are field names,
     * either plain or in the form "entry.field".
     */
    private static final String BILLS = "bills";
    private static final String BILL_NUMBER = "billNumber";
    private static final String BILL_TYPE = "billType";
    private static final String ENTITYNAME = "entityName";
    private static final String ENTRYNAME = "entryName";
    private static final String RULE = "rule";
    private static final String COL_MATERIAL = "materialColName";
    private static final String COL_SEQ = "seqColName";
    private static final String COL_ORG = "storageorg";
    private static final String COL_TRACKNUMBER = "tracknumberColName";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The rule and the config must both exist. Otherwise no extra fields are loaded and params
        // stays null.
        this.rule = this.getRule();
        this.manuStrConfig = this.getManuStrConfig(this.billEntityType.getName());
        if (this.rule == null || this.manuStrConfig == null) {
            return;
        }

        // Built only once here; beginOperationTransaction rebuilds it anyway.
        if (this.params == null) {
            this.params = this.getBillParams(this.manuStrConfig,this.rule, this.billEntityType.getName());
        }
        if (this.params != null) {
            // Makes the operation load the track number, seq, material and storage org fields, so
            // they are present on the bills handed to the service.
            e.getFieldKeys().add((String) params.get(COL_TRACKNUMBER));
            e.getFieldKeys().add((String) params.get(COL_SEQ));
            e.getFieldKeys().add((String) params.get(COL_MATERIAL));
            e.getFieldKeys().add((String) params.get(COL_ORG));
        }
        this.isFromListOP = true;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        e.getDataEntities();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();

        if (bills == null || bills.length == 0) {
            return;
        }

        // Rule and config are reloaded only when onPreparePropertys did not produce params, for
        // example when it was not called or found nothing then.
        if (this.params == null) {
            this.rule = this.getRule();
            this.manuStrConfig = this.getManuStrConfig(this.billEntityType.getName());
        }

        if (this.rule == null || this.manuStrConfig == null) {
            return;
        }

        // Rebuilt on every call, so the map sent below starts without the BILL_TYPE and BILLS keys
        // from any earlier run.
        this.params = this.getBillParams(this.manuStrConfig,this.rule, this.billEntityType.getName());

        if(params == null){
            return;
        }

        // getBillParams never sets this key, so the bill type is taken from the first bill and
        // used for the whole batch.
        if (params.get(BILL_TYPE) == null) {
            params.put(BILL_TYPE,this.getBillType(bills[0], this.billEntityType.getName()));
        }

        long timer1 = System.currentTimeMillis();
        params.put(BILLS, bills);
        long timer2 = System.currentTimeMillis();
        log.info(String.format("AutoGenTrackNumberOpAction-beginOperationTransaction-92: %s毫秒", (timer2 - timer1)));
        // The service runs in its own new transaction. Any exception marks that inner transaction
        // for rollback and is rethrown, which also fails the operation.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                sns = this.invokeTrackNumberService(params);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
        long timer3 = System.currentTimeMillis();
        log.info(String.format("AutoGenTrackNumberOpAction-beginOperationTransaction-105: %s毫秒", (timer3 - timer2)));
        // An empty reply leaves the bills unchanged.
        if (sns == null || sns.size() == 0) {
            return;
        }

        //如果返回值中有错误信息，则抛出
        if (sns.get("ERROR") != null) {
            throw new KDBizException(sns.get("ERROR") == null ?"":sns.get("ERROR").toString());
        }

        this.delTrackNumbers.clear();
        // Kept so that afterExecuteOperationTransaction can delete these numbers once the
        // operation itself has finished.
        this.delTrackNumbers = (Set<String>) sns.get("DELTRACKNUMBER");

        // Example: "tracknumber" splits into one part, so the number is set on the bill header
        // under the bill's key. "billentry.tracknumber" splits into two parts, so the number is
        // set in field "tracknumber" of each row of entryName, under that row's key.
        String[] trackCols =((String)this.params.get(COL_TRACKNUMBER)).split("\\.");

        for (int i = 0; i < bills.length; i++) {
            DynamicObject dataEntity = bills[i];
            if (dataEntity != null) {
                if (trackCols.length == 1) {
                    // Bills or rows with no entry in sns keep their current value.
                    if (sns.get(dataEntity.getPkValue().toString()) != null) {
                        dataEntity.set(trackCols[0], sns.get(dataEntity.getPkValue().toString()));
                    }
                } else {
                    DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection((String) this.params.get(ENTRYNAME));
                    if (billEntry != null) {
                        for (DynamicObject dynamicObject : billEntry) {
                            if (sns.get(dynamicObject.getPkValue().toString()) != null) {
                                dynamicObject.set(trackCols[1], sns.get(dynamicObject.getPkValue().toString()));
                            }
                        }
                    }
                }
            }
        }
        long timer4 = System.currentTimeMillis();
        log.info(String.format("AutoGenTrackNumberOpAction-beginOperationTransaction-133: %s毫秒", (timer4 - timer3)));
    }

    /**
     * Sends the params map as the single argument to TrackNumberService.autoGenerateTrackNumber
     * through DispatchServiceHelper and casts the reply to a map.
     */
    private Map<String, Object> invokeTrackNumberService(Map params) {
        String operationKey = (String) this.operateMeta.get("key");

        return (Map) DispatchServiceHelper.invokeBizService("bd", "sbd", "TrackNumberService",
                "autoGenerateTrackNumber", new Object[]{params});
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        this.getOperationResult();

        // A null params means nothing was generated in this operation, so there is nothing to
        // delete.
        if(this.params == null){
            return;
        }
        //删除追踪号
        if (this.delTrackNumbers != null && this.delTrackNumbers.size() > 0) {
            // The service receives the keys as a list, not as the set.
            List<String> billEntrys = new ArrayList<String>(this.delTrackNumbers);
            DispatchServiceHelper.invokeBizService("bd", "sbd", "TrackNumberService",
                    "deleteTrackNumber", new Object[]{billEntrys});
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        DynamicObject[] bills = e.getDataEntitys();
        if(params == null || bills == null || bills.length <= 0){
            return;
        }
        params.put(BILLS,bills);
        String[] trackCols = this.params.get(COL_TRACKNUMBER).toString().split("\\.");
        List<String> entryIds = new ArrayList<>(16);
        for(int i = 0;i <bills.length;i++){
            DynamicObject bill = bills[i];
            if(bill != null){
                // The number of parts in the track number column picks header or entry keys, as in
                // beginOperationTransaction.
                if(trackCols.length == 1){
                    entryIds.add(bill.getPkValue().toString());
                }else{
                    DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection(params.get(ENTRYNAME).toString());
                    if(billEntrys != null && billEntrys.size() > 0){
                        for(DynamicObject billEntry : billEntrys){
                            entryIds.add(billEntry.getPkValue().toString());
                        }
                    }
                }
            }
        }
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DispatchServiceHelper.invokeBizService("bd", "sbd", "TrackNumberService",
                        "deleteTrackNumber", new Object[]{entryIds});
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }


    /**
     * Finds the config entry whose billentity number equals entityName. It then maps the dimension
     * codes of that entry's subentries to column names: GZ001 to track number, GZ004 to storage
     * org, GZ005 to material. GZ002 and GZ003 are skipped. It returns null when the config or rule
     * is missing, no entry matches, or any of these three columns stays blank.
     */
    private Map<String, Object> getBillParams(DynamicObject manuStrConfig,DynamicObject rule, String entityName) {
        String entryName = "";
        //物料字段
        String materialColName = "";
        //追踪号字段
        String tracknumberColName = "";
        //单据编号字段
        String billNumber = "billno";
        //分录序号字段
        String seqColName = "seq";
        //库存组织字段
        String storageOrgColName = "";

        // Maps entity keys to their types, so isEntryField can tell entry fields from header
        // fields.
        Map<String, EntityType> propertyMap = this.billEntityType.getAllEntities();

        Map<String, Object> returnParams = new HashMap<>(16);
        if (manuStrConfig == null || rule == null) {
            return null;
        }

        // 遍历基础设置
        DynamicObjectCollection entryEntitys = manuStrConfig.getDynamicObjectCollection("entryentity");
        if (entryEntitys == null) {
            return null;
        }
        DynamicObject entryForMine = null;
        for (DynamicObject entry : entryEntitys) {
            if (entry.get("billentity") == null) {
                continue;
            }
            // There is no break, so when several entries match, the last one wins.
            if (((DynamicObject) entry.get("billentity")).get("number").equals(entityName)) {
                entryForMine = entry;
            }
        }
        if (entryForMine == null) {
            return null;
        }
        DynamicObjectCollection subentryEntitys = entryForMine.getDynamicObjectCollection("subentryentity");
        if (subentryEntitys == null) {
            return null;
        }

        for (DynamicObject subEntry : subentryEntitys) {
            if (subEntry.get("dimension") == null) {
                continue;
            }
            String dimension = ((DynamicObject) subEntry.get("dimension")).get("number").toString();
            String[] fields = null;
            if(subEntry.get("field") != null){
                 fields = subEntry.get("field").toString().split("\\.");
                boolean isEntryField = isEntryField(propertyMap, fields);

                if (dimension.equals("GZ001")) {
                    if (isEntryField) {
                        // Example: field "billentry.tracknumber", where billentry is an EntryType,
                        // gives column "billentry.tracknumber" and entryName "billentry". A header
                        // field "tracknumber" leaves entryName as "". Only the first two parts of
                        // a longer path are kept.
                        tracknumberColName = fields[0] + '.' + fields[1];
                        entryName = fields[0];
                    } else {
                        tracknumberColName = fields[0];
                    }
                }
                if (dimension.equals("GZ002")) {
                    continue;
                }
                if (dimension.equals("GZ003")) {
                    continue;
                }
                if (dimension.equals("GZ004")) {
                    if (isEntryField) {
                        storageOrgColName = fields[0] + '.' + fields[1];
                    } else {
                        storageOrgColName = fields[0];
                    }
                }
                if (dimension.equals("GZ005")) {
                    if (isEntryField) {
                        materialColName = fields[0] + '.' + fields[1];
                    } else {
                        materialColName = fields[0];
                    }
                }
            }
        }

        // Bill number and seq use the fixed defaults "billno" and "seq", so only these three
        // columns must come from the config.
        if (StringUtils.isBlank(materialColName)
                || StringUtils.isBlank(tracknumberColName)
                || StringUtils.isBlank(storageOrgColName)) {
            return null;
        }
        returnParams.put(ENTITYNAME, entityName);
        returnParams.put(ENTRYNAME, entryName);
        returnParams.put(COL_SEQ, seqColName);
        returnParams.put(COL_MATERIAL, materialColName);
        returnParams.put(COL_TRACKNUMBER, tracknumberColName);
        returnParams.put(BILL_NUMBER, billNumber);
        returnParams.put(COL_ORG, storageOrgColName);
        returnParams.put(RULE, rule);
        return returnParams;
    }


    /**
     * Returns true only for a dotted path whose first part names an entry entity. A single-part
     * name always counts as a header field.
     */
    private boolean isEntryField(Map<String, EntityType> propertyMap, String[] fields) {
        if (fields.length > 1) {
            EntityType property = propertyMap.get(fields[0]);
            return property instanceof EntryType;
        } else {
            return false;
        }
    }

    /**
     * Loads from cache the enabled bd_manustrconfig records with status "C" that list entityName
     * in an entry. When several match, the last one iterated is returned; when none match, null is
     * returned.
     */
    private DynamicObject getManuStrConfig(String entityName) {
        QFilter entryFilter = new QFilter("entryentity.billentity", "=", entityName);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        Map manustrconfig = BusinessDataServiceHelper.loadFromCache(
                "bd_manustrconfig",
                new QFilter[]{entryFilter,enableFilter,statusFilter}
        );
        DynamicObject mscEntry = null;
        if(manustrconfig == null || manustrconfig.size() < 1){
            return null;
        }
        for (Object value : manustrconfig.values()) {
            mscEntry = (DynamicObject) value;
        }
        if (mscEntry == null) {
            return null;
        }
        return mscEntry;
    }
    /**
     * Loads from cache the enabled bd_lotcoderule records with useintracknumber set. When several
     * match, the last one iterated is returned.
     */
    private DynamicObject getRule() {
        DynamicObject rule = null;
        QFilter useFilter = new QFilter("useintracknumber", "=", '1');
        QFilter enableFilter = new QFilter("enable", "=", '1');
        Map mapRule = BusinessDataServiceHelper.loadFromCache(
                "bd_lotcoderule",
                new QFilter[]{useFilter,enableFilter}
        );
        if(mapRule == null || mapRule.size() < 1){
            return null;
        }
        for (Object value : mapRule.values()) {
            rule = (DynamicObject) value;
        }
        if(rule == null){
            return null;
        }
        return rule;
    }

    /**
     * Uses the value of the first basedata property on the main entity that references
     * bos_billtype. If the bill is null, no such property exists, or the value is empty, it falls
     * back to the cached bill type for the entity.
     */
    private DynamicObject getBillType(DynamicObject bill, String entityName) {
        DynamicObject billType = null;

        if (bill != null) {
            MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(entityName);

            DataEntityPropertyCollection entityPro = appBillMainType.getProperties();

            for (IDataEntityProperty prop : entityPro) {
                if (prop instanceof BasedataProp) {
                    if ("bos_billtype".equals(((BasedataProp) prop).getBaseEntityId())) {
                        billType = (bill.get(prop.getName()) == null) ? null : (DynamicObject) bill.get(prop.getName());
                        break;
                    }
                }
            }
        }
        if (billType == null) {
            billType = BillTypeQueryHelper.getBillTypesCache(entityName);
        }
        return billType;
    }
}
