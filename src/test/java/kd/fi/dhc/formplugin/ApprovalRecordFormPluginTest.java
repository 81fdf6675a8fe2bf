package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;
import kd.bos.standin.Workflow;
import kd.fi.dhc.BillFixture;

/** J9: the approval record of a bill is folded away and left empty when no approval applies. */
class ApprovalRecordFormPluginTest {
    private static final String FORM = "dhc_approvalsample";
    private static final Map<String, Object> HIDDEN = Map.of("noAutoFillData", "noAutoFillData");

    @Test
    void newAndDraftBillsHideTheApprovalRecordBillsInProcessKeepIt() {
        long draft = BillFixture.bill("J9-1", "A", "2024-05-01", null, null, "草稿");
        long submitted = BillFixture.bill("J9-2", "B", "2024-05-01", null, null, "已提交");
        Workflow.start(submitted, "部门经理审批", "李四");
        try {
            assertHidden(Host.open(FORM, new HashMap<>()));
            assertHidden(Host.open(FORM, new HashMap<>(), draft));

            Host inProcess = Host.open(FORM, new HashMap<>(), submitted);
            assertEquals(Map.of(), inProcess.state("splitcontainerap"));
            assertEquals(Map.of(), inProcess.state("approvalrecordap"));
        } finally {
            Workflow.end(submitted);
            BillFixture.clear();
        }
    }

    private static void assertHidden(Host bill) {
        assertEquals(Map.of("right", true), bill.state("splitcontainerap"));
        assertEquals(Map.of("parameters", HIDDEN), bill.state("approvalrecordap"));
    }
}
