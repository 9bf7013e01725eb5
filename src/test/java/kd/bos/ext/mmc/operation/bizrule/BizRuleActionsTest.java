/*
 * Drives each operation-rule plugin through HostRunner.run over the demo_bill records of
 * example/data.json. It checks the bills, the bd_tracknumber records and the published events each
 * run leaves behind. The data file is loaded before every test, so changes a test makes to
 * DataStore.RECORDS, such as clearing a bill type, emptying an org or lowering a config's status,
 * are set up again for the next test. Helpers read records back from the store after a run, and a
 * test changes the store before running to set up its case.
 */
package kd.bos.ext.mmc.operation.bizrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.example.HostRunner;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * Runs each plugin on example/data.json the way the example runner does.
 */
public class BizRuleActionsTest {

    private static final String BILL = "demo_bill";

    @Before
    public void loadData() throws IOException {
        DataStore.load("example/data.json");
    }

    /**
     * Every plugin run uses the "save" operation without a simulated rollback.
     */
    private static Map<String, Object> run(Class<?> plugin) throws Exception {
        return HostRunner.run(BILL, plugin.getName(), "save", false);
    }

    private static DynamicObject record(String entity) {
        // Takes the first record of the entity. An entity missing from the store throws
        // NullPointerException here.
        return DataStore.RECORDS.get(entity).get(0);
    }

    /**
     * Index is zero-based, so entry(1) is the bill's second entry, which the error message calls
     * seq 2.
     */
    private static DynamicObject entry(int index) {
        return record(BILL).getDynamicObjectCollection("entryentity").get(index);
    }

    private static List<String> trackNumberSources() {
        // Order matters, because the lists are compared with assertEquals.
        return DataStore.RECORDS.get("bd_tracknumber").stream().map(r -> r.getString("sourceid"))
                .collect(Collectors.toList());
    }

    @Test
    public void autoGenWritesNewNumbersOntoEntriesWithout() throws Exception {
        Map<String, Object> result = run(AutoGenTrackNumberOpAction.class);
        assertEquals(Arrays.asList("entryentity.tracknumber", "seq", "entryentity.material", "entryentity.org"),
                result.get("fieldKeys"));
        DynamicObject generated = entry(1).getDynamicObject("tracknumber");
        // Rule LCR01, bill B001 and seq 2 give LCR01-B001-2. The new record's sourceid is the
        // entry id 102.
        assertEquals("LCR01-B001-2", generated.getString("number"));
        assertEquals("102", generated.getString("sourceid"));
        // The bill type comes from the bill's bos_billtype field.
        assertEquals("BT01", generated.getString("billtype.number"));
        // The first entry already had TN0001 and keeps it.
        assertEquals("TN0001", entry(0).getString("tracknumber.number"));
    }

    @Test
    public void autoGenFallsBackToDefaultBillType() throws Exception {
        // With the bill's own bill type cleared, the entity's default bill type, BT02, is used
        // instead.
        record(BILL).set("billtype", null);
        run(AutoGenTrackNumberOpAction.class);
        assertEquals("BT02", entry(1).getString("tracknumber.billtype.number"));
    }

    @Test
    public void autoGenWritesHeaderTrackFieldByBillId() throws Exception {
        // Removing the "entryentity." prefix from the second config entry's dimension fields turns
        // the track field into a header field. Material and org are copied onto the header so that
        // the header row has both.
        for (DynamicObject dimension : record("bd_manustrconfig").getDynamicObjectCollection("entryentity").get(1)
                .getDynamicObjectCollection("subentryentity")) {
            dimension.set("field", dimension.getString("field").replace("entryentity.", ""));
        }
        record(BILL).set("material", entry(1).get("material"));
        record(BILL).set("org", entry(1).get("org"));
        run(AutoGenTrackNumberOpAction.class);
        // With a header track field the number is keyed by the bill id, 100, and the entry is left
        // without one.
        assertEquals("100", record(BILL).getString("tracknumber.sourceid"));
        assertNull(entry(1).get("tracknumber"));
    }

    @Test
    public void serviceErrorAbortsTheOperation() throws Exception {
        // The second entry then has a material but no org, so the service answers only with an
        // error. The plugin turns that error into a KDBizException.
        entry(1).set("org", null);
        try {
            run(AutoGenTrackNumberOpAction.class);
            fail();
        } catch (KDBizException e) {
            assertEquals("Bill B001, seq 2: the material is set but the org is empty.", e.getMessage());
        }
        // Nothing is written onto the entries before the error aborts the operation.
        assertNull(entry(1).get("tracknumber"));
    }

    @Test
    public void numbersListedForDeletionAreDeletedAfterTheOperation() throws Exception {
        run(AutoGenTrackNumberOpAction.class);
        // Before the run the sources are 101, 103 and 201. Entry 103's number is deleted because
        // it was listed for deletion, and 102 is appended for the newly generated number.
        assertEquals(Arrays.asList("101", "201", "102"), trackNumberSources());
    }

    @Test
    public void rollbackDeletesTheNumbersOfTheBillsEntries() throws Exception {
        try {
            HostRunner.run(BILL, AutoGenTrackNumberOpAction.class.getName(), "save", true);
            fail();
        } catch (KDBizException expected) {
            // Rollback removes the numbers of entries 101 and 102 as well, leaving only 201.
            assertEquals(Collections.singletonList("201"), trackNumberSources());
        }
    }

    @Test
    public void withoutAnAuditedConfigBillsStayAsLoaded() throws Exception {
        // Any status other than audited must leave every plugin inert. The bill's JSON before and
        // after the three runs is compared.
        record("bd_manustrconfig").set("status", "A");
        String loaded = JSON.toJSONString(record(BILL));
        run(AutoGenTrackNumberOpAction.class);
        run(DeleteTrackNumberOpAction.class);
        assertEquals(Collections.singletonList("noupdateinvfields"),
                run(NotUpdateInventoryOpAction.class).get("fieldKeys"));
        assertEquals(loaded, JSON.toJSONString(record(BILL)));
        assertEquals(Arrays.asList("101", "103", "201"), trackNumberSources());
        // No plugin published an event.
        assertEquals(0, EventServiceHelper.EVENTS.size());
    }

    @Test
    public void deletePublishesTheEntryIds() throws Exception {
        run(DeleteTrackNumberOpAction.class);
        assertEquals(1, EventServiceHelper.EVENTS.size());
        assertEquals("delorder_deltracknumber", EventServiceHelper.EVENTS.get(0)[0]);
        // A single event carries all three entry ids in entry order.
        assertEquals("{\"sourceentryid\":[\"101\",\"102\",\"103\"]}", EventServiceHelper.EVENTS.get(0)[1]);
    }

    @Test
    public void notUpdatePreparesMarkerAndDimensionFields() throws Exception {
        List<?> fieldKeys = (List<?>) run(NotUpdateInventoryOpAction.class).get("fieldKeys");
        assertEquals(Arrays.asList("noupdateinvfields", "warehouse", "entryentity.noupdateinvfields",
                "subentryentity.noupdateinvfields1", "subentryentity.materialinv", "subentryentity.lot",
                "entryentity.tracknumber", "entryentity.org", "entryentity.material", "entryentity.materialinv",
                "entryentity.lot", "entryentity.location"), Arrays.asList(new LinkedHashSet<>(fieldKeys).toArray()));
    }

    @Test
    public void notUpdateWritesSetNullFromTrackNumberThenMaterialInventoryStrategy() throws Exception {
        run(NotUpdateInventoryOpAction.class);
        // Entry 101's track number points to MS01 (lot), which wins over its inventory info's MS02.
        assertEquals("{\"setnull\":[\"lot\"]}", entry(0).get("noupdateinvfields"));
        // Entry 102 has no track number, so its inventory info's MS02 (lot, location) applies.
        assertEquals("{\"setnull\":[\"lot\",\"location\"]}", entry(1).get("noupdateinvfields"));
        // The first sub-entry of entry 101 gets the same set-null list in its own
        // noupdateinvfields1 field.
        assertEquals("{\"setnull\":[\"lot\"]}",
                entry(0).getDynamicObjectCollection("subentryentity").get(0).get("noupdateinvfields1"));
    }
}
