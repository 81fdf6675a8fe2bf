/*
 * Checks the plug-in lookup by form id: ap_busbill resolves to a named form plug-in class, and a
 * form id without a registration gives null.
 */
package kd.fi.dhc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PluginRegisterUtilTest {

    @Test
    void answersThePluginOfARegisteredFormAndNullForAnother() {
        assertEquals("kd.bos.ext.dhc.ap.DhcApBusBillFormPlugin", PluginRegisterUtil.getRegistePluginByFormId("ap_busbill"));
        assertNull(PluginRegisterUtil.getRegistePluginByFormId("er_dailyreimbursebill"));
    }
}
