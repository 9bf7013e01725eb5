/*
 * Requests removal of track numbers after a bill operation has finished, by publishing an event
 * instead of calling a service. The bd_manustrconfig entry for this bill and its GZ001 subentry
 * decide whether the track number lives on the header or in an entry. That choice decides whether
 * bill keys or entry row keys are sent as "sourceentryid" in the JSON payload of the
 * "delorder_deltracknumber" event.
 */
package kd.bos.ext.mmc.operation.bizrule;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class DeleteTrackNumberOpAction extends AbstractOpBizRuleAction {

    private static final Log log = LogFactory.getLog(AutoGenTrackNumberOpAction.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length == 0) {
            return;
        }
        String entryName = "";
        long timer1 = System.currentTimeMillis();
        // With no enabled config for this bill type, no event is published.
        DynamicObject manuStrConfig = this.getManuStrConfig(this.billEntityType.getName());
        if (manuStrConfig == null) {
            return;
        }
        Map<String, EntityType> propertyMap = this.billEntityType.getAllEntities();
        // 遍历基础设置
        DynamicObjectCollection entryEntitys = manuStrConfig.getDynamicObjectCollection("entryentity");
        if (entryEntitys == null) {
            return;
        }
        DynamicObject entryForMine = null;
        for (DynamicObject entry : entryEntitys) {
            // There is no break, so when several entries match, the last one wins.
            if (((DynamicObject) entry.get("billentity")).get("number").equals(this.billEntityType.getName())) {
                entryForMine = entry;
            }
        }
        if (entryForMine == null) {
            return;
        }
        DynamicObjectCollection subentryEntitys = entryForMine.getDynamicObjectCollection("subentryentity");
        if (subentryEntitys == null) {
            return;
        }

        for (DynamicObject subEntry : subentryEntitys) {
            if (subEntry.get("dimension") == null) {
                continue;
            }
            String dimension = ((DynamicObject) subEntry.get("dimension")).get("number").toString();
            String[] fields = null;
            if (subEntry.get("field") != null) {
                fields = subEntry.get("field").toString().split("\\.");
                boolean isEntryField = isEntryField(propertyMap, fields);

                // Only the GZ001 field matters here. entryName stays blank when that field is on
                // the header or is not a dotted entry path.
                if (dimension.equals("GZ001")) {
                    if (isEntryField) {
                        entryName = fields[0];
                    }
                }
            }
        }
        long timer2 = System.currentTimeMillis();
        log.info(String.format("DeleteTrackNumberOpAction-afterExecuteOperationTransaction-44: %s毫秒", (timer2 - timer1)));
        // Example: with entryName blank, each bill adds its own key. With entryName "billentry",
        // each bill adds the key of every row in that entry, and bills without rows add nothing.
        List<Object> entryIds = new ArrayList<>(16);
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            if (StringUtils.isBlank(entryName)) {
                entryIds.add(bill.getPkValue().toString());
            } else {
                DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection(entryName);
                if (billEntrys != null && billEntrys.size() > 0) {
                    for (DynamicObject billEntry : billEntrys) {
                        entryIds.add(billEntry.getPkValue().toString());
                    }
                }
            }
        }
        if (entryIds.size() > 0) {
            Map<String, Object> calparam = new HashMap<>();
            calparam.put("sourceentryid", entryIds);
            // Payload shape is {"sourceentryid":[...keys as strings...]}, serialized with
            // fastjson.
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("delorder_deltracknumber", jsonString);
        }
    }

    /**
     * Same rule as in AutoGenTrackNumberOpAction: a dotted path whose first part is an entry
     * entity.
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
     * Same cached lookup as in AutoGenTrackNumberOpAction: enabled, status "C", entityName in an
     * entry, and the last match is returned.
     */
    private DynamicObject getManuStrConfig(String entityName) {
        QFilter entryFilter = new QFilter("entryentity.billentity", "=", entityName);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        Map manustrconfig = BusinessDataServiceHelper.loadFromCache(
                "bd_manustrconfig",
                new QFilter[]{entryFilter, enableFilter, statusFilter}
        );
        DynamicObject mscEntry = null;
        if (manustrconfig == null || manustrconfig.size() < 1) {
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
}
