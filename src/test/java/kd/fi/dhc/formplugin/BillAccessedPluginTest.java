/*
 * Opens the dhc_billaccessed form through Host and sets accessedbillnew to a bill number. The
 * number and its display name are copied into number and name. Setting the field back to null
 * leaves both values as they were.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class BillAccessedPluginTest {

    @Test
    void pickingTheAccessedBillFillsNumberAndNameAndClearingItChangesNothing() {
        Host bill = Host.open("dhc_billaccessed", new HashMap<>());

        bill.setValue("accessedbillnew", "er_dailyreimbursebill");
        assertEquals("er_dailyreimbursebill", bill.value("number"));
        assertEquals("日常报销单", bill.value("name").toString());

        bill.setValue("accessedbillnew", null);
        assertEquals("er_dailyreimbursebill", bill.value("number"));
        assertEquals("日常报销单", bill.value("name").toString());
    }
}
