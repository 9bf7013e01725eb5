/*
 * Plays the host platform's part: loads the data file, runs one operation-rule plugin over every
 * bill of an entity in the host's event order and prints the result as JSON.
 * Arguments: data file, bill entity, plugin class name, operation key, optional "rollback".
 */
package kd.bos.ext.mmc.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class HostRunner {

    public static void main(String[] args) {
        try {
            DataStore.load(args[0]);
            // A fifth argument other than "rollback", or no fifth argument, gives a normal run.
            // The store must be loaded first, because run reads its bills and bd_tracknumber
            // records from it.
            Map<String, Object> result = run(args[1], args[2], args[3], args.length > 4 && "rollback".equals(args[4]));
            // DisableCircularReferenceDetect writes a record that appears twice in full rather
            // than as a fastjson "$ref" reference. WriteMapNullValue keeps null entries, so a
            // cleared field still shows as null.
            System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat,
                    SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue));
        } catch (Exception e) {
            // Only the message is printed, with no stack trace, and the process exits with status
            // 1.
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Runs the plugin on the store's bills of the entity. A failure inside the transaction, or
     * rollback (the save fails), calls rollbackOperation and is rethrown.
     */
    public static Map<String, Object> run(String entity, String pluginClass, String operationKey, boolean rollback)
            throws ReflectiveOperationException {
        // EVENTS is static and shared across runs. Clearing it makes the returned events this
        // run's alone, so repeated calls from tests do not pile up earlier runs' events.
        EventServiceHelper.EVENTS.clear();
        // The class needs a no-argument constructor. A class that does not extend
        // AbstractOpBizRuleAction fails here with ClassCastException.
        AbstractOpBizRuleAction plugin = (AbstractOpBizRuleAction) Class.forName(pluginClass)
                .getDeclaredConstructor().newInstance();
        // The context must be set before any event. The operation metadata carries only the "key"
        // entry.
        plugin.setContext(MetadataServiceHelper.getDataEntityType(entity),
                Collections.<String, Object>singletonMap("key", operationKey));
        List<String> fieldKeys = new ArrayList<>();
        // The plugin adds the field keys it needs to this list. They are then joined with commas
        // into the load, and the list is returned unchanged as "fieldKeys".
        plugin.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys));
        // An empty filter array loads every bill of the entity in the store.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, String.join(",", fieldKeys), new QFilter[0]);
        plugin.onAddValidators(new AddValidatorsEventArgs());
        // This call sits outside the try, so a failure here propagates without rollbackOperation
        // being called.
        plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(bills));
        try {
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(bills));
            plugin.endOperationTransaction(new EndOperationTransactionArgs(bills));
            // Simulates a save that fails after the plugin's end-of-transaction work, so
            // rollbackOperation sees the bills as that work left them.
            if (rollback) {
                throw new KDBizException("The save failed; the operation was rolled back.");
            }
        } catch (RuntimeException e) {
            plugin.rollbackOperation(new RollbackOperationArgs(bills));
            throw e;
        }
        // Reached only when nothing inside the transaction failed.
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(bills));
        List<Object> events = new ArrayList<>();
        // Each event is a name and its payload as JSON text. Parsing the payload makes it appear
        // in the output as nested JSON rather than as an escaped string.
        for (String[] event : EventServiceHelper.EVENTS) {
            events.add(Collections.singletonMap(event[0], JSON.parse(event[1])));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("fieldKeys", fieldKeys);
        result.put("bills", bills);
        // This is the store's list after the run, with any numbers added or removed by the plugin.
        // It is null if the store has no such entity.
        result.put("bd_tracknumber", DataStore.RECORDS.get("bd_tracknumber"));
        result.put("events", events);
        return result;
    }
}
