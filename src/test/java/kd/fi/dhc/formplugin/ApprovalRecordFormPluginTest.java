/*
 * Opens dhc_approvalsample for a new form, a stored draft bill and a submitted bill with a running
 * workflow, and compares the state the form leaves on its split container and approval record
 * control. The first two get the hidden state, while the submitted bill leaves both controls
 * empty.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Workflow;
import kd.fi.dhc.BillFixture;

/** J9: the approval record of a bill is folded away and left empty when no approval applies. */
class ApprovalRecordFormPluginTest {
    private static final String FORM = "dhc_approvalsample";
    private static final String BILL = "er_tripreimbursebill";
    /**
     * Parameters the approval record control receives when it is told not to fill itself.
     */
    private static final Map<String, Object> HIDDEN = Map.of("noAutoFillData", "noAutoFillData");

    @Test
    void newAndDraftBillsHideTheApprovalRecordBillsInProcessKeepIt() {
        Object draft = BillFixture.save(BILL, "billno", "J9-1", "billstatus", "A").getPkValue();
        Object submitted = BillFixture.save(BILL, "billno", "J9-2", "billstatus", "B").getPkValue();
        Workflow.start(submitted, "部门经理审批", "李四");
        try {
            assertHidden(Host.open(FORM, new HashMap<>()));
            Host stored = Host.open(FORM, new HashMap<>(), draft);
            assertEquals("J9-1", stored.value("billno"));
            assertHidden(stored);

            Host inProcess = Host.open(FORM, new HashMap<>(), submitted);
            assertEquals(Map.of(), inProcess.state("splitcontainerap"));
            assertEquals(Map.of(), inProcess.state("approvalrecordap"));
        } finally {
            Workflow.end(submitted);
            DeleteServiceHelper.delete(BILL, new QFilter[]{new QFilter("billno", "in", List.of("J9-1", "J9-2"))});
        }
    }

    /**
     * Hidden means the split container's right side is folded and the record control gets HIDDEN.
     */
    private static void assertHidden(Host bill) {
        assertEquals(Map.of("right", true), bill.state("splitcontainerap"));
        assertEquals(Map.of("parameters", HIDDEN), bill.state("approvalrecordap"));
    }
}
