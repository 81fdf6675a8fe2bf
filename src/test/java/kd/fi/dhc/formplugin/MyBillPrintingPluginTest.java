/*
 * Drives the my-bills list through Host to check printing. Selecting rows and clicking print opens
 * a progress form, which is polled until it closes, and the parent list collects the shown
 * messages and the preview file URLs. The setting helper saves the user's print setting for the
 * sample bill: a default template plus one enabled row that sends status-C bills to tpl-audit.
 * With no default, the bill made with "A" has no template. Both templates are registered once for
 * the class, and each test removes its bills and the setting afterwards.
 */
package kd.fi.dhc.formplugin;

import static kd.fi.dhc.BillFixture.BILL;
import static kd.fi.dhc.BillFixture.myBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Print;
import kd.bos.standin.Threads;
import kd.fi.dhc.BillFixture;

/**
 * J3: batch print from the progress form (one preview per template, bills without a template listed) and the
 * single-bill dialog with a chosen template.
 */
class MyBillPrintingPluginTest {
    /**
     * Matches the print setting by the sample bill number; used both in the cleanup and to replace
     * the setting in the middle of a test.
     */
    private static final QFilter[] SETTING = {new QFilter("billno", "=", BILL)};

    /**
     * Registered once for the whole class, so each test finds both templates for BILL without
     * registering them again.
     */
    @BeforeAll
    static void templates() {
        Print.register(new Print.Template("tpl-std", "er_print_std", "标准模板", BILL, false));
        Print.register(new Print.Template("tpl-audit", "er_print_audit", "已审核模板", BILL, true));
    }

    @AfterEach
    void clear() {
        BillFixture.clear();
        // Without this delete, the next test would start with this test's setting still saved.
        DeleteServiceHelper.delete("dhc_mybillpsmapping", SETTING);
    }

    @Test
    void batchPrintOpensOnePreviewPerTemplateOnTheParentAndListsBillsWithoutTemplate() {
        // No default template, so only bills that match the conditional row have a template.
        setting(null);
        Object p1 = myBill("P-1", "A"), p2 = myBill("P-2", "A"), p3 = myBill("P-3", "C");
        Host parent = Host.open("dhc_mybilllist_list", new HashMap<>());
        parent.itemClick("toolbarap", "tblprint");
        // With no row selected, the print click opens no progress form; it only shows the first
        // message asserted below.
        assertEquals(List.of(), parent.opened());
        print(parent, p1, p3);
        // shown() holds exactly three messages, so the run with P-1 and P-3 showed no success
        // message and no preview. It only listed P-1 as lacking a template. P-3 is not listed
        // because it matches the conditional row.
        assertEquals(List.of("请选择要执行的数据。", "下列单据打印模板不存在，请先在我的打印设置中设置打印模板。", "P-1：打印模板不存在。"),
                parent.shown());

        // The old setting is deleted before a new one is saved, so the lookup by bill number finds
        // only the setting whose default is tpl-std.
        DeleteServiceHelper.delete("dhc_mybillpsmapping", SETTING);
        setting("tpl-std");
        print(parent, p1, p2, p3);
        // The three messages from the first half stay in shown(), so index 3 is this run's success
        // message and the previews start at index 4.
        assertEquals("打印成功", parent.shown().get(3));
        // The previews arrive in no fixed order, so each is turned into a "template ids" string
        // and the list is sorted. P-1 and P-2 share the default template, so they appear in one
        // preview rather than two.
        assertEquals(List.of("tpl-audit " + billIds(p3), "tpl-std " + billIds(p1, p2)),
                parent.shown().stream().skip(4).map(MyBillPrintingPluginTest::preview).sorted().collect(Collectors.toList()));
    }

    @Test
    void theDialogPrintsOneBillWithTheChosenTemplateAndAsksForOne() {
        // The dialog takes the id of the source bill, not the list row, so the row is mapped to
        // its billid first.
        long bill = (Long) billIds(myBill("P-4", "A")).get(0);
        Host parent = Host.open("dhc_mybilllist_list", new HashMap<>());
        // The dialog is opened as a child of the list, so its success message and preview land on
        // the parent.
        Host dialog = parent.openChild("dhc_printselecttpl", Map.of("formId", BILL, "text", "P-4", "billId", bill));
        assertEquals("P-4", dialog.state("labelap").get("text"));
        dialog.click("btnconfilm");
        // Confirming with no template chosen only shows this prompt and prints nothing.
        assertEquals(List.of("请选择模板"), dialog.shown());

        dialog.setValue("selecttemplate", "tpl-audit").click("btnconfilm");
        assertTrue(dialog.closed());
        // The parent has shown nothing before, so the success message is at index 0 and the
        // preview URL follows at index 1.
        assertEquals("打印成功", parent.shown().get(0));
        assertEquals("tpl-audit " + List.of(bill), preview(parent.shown().get(1)));
    }

    /** The user's print setting of the sample bill: a default template and a conditional row (audited → tpl-audit). */
    private static void setting(String defaultTemplate) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("dhc_mybillpsmapping");
        // The setting belongs to the current user through creator; defaultTemplate may be null,
        // which leaves the setting with no default.
        BillFixture.set(s, "billno", BILL, "creator", RequestContext.get().getCurrUserId(), "defaulttemplate", defaultTemplate);
        // The conditional row's filter compares billstatus with "C"; matching bills use tpl-audit
        // instead of the default.
        BillFixture.set(s.getDynamicObjectCollection("entryentity").addNew(), "enable", true, "filtertemplateid", "tpl-audit",
                "filtername", "已审核", "filtercondition", "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"C\"}]}");
        SaveServiceHelper.save(new DynamicObject[]{s});
    }

    /** Selects these rows of my bills, clicks print and polls the progress form it opens until the print is done. */
    private static void print(Host parent, Object... rows) {
        // The rows are the list objects returned by myBill. child() finds the progress form that
        // the print click opened.
        Host progress = parent.selectRows("billlistap", rows).itemClick("toolbarap", "tblprint").child("dhc_printprogress");
        // The first poll runs while printing is still under way in the background, so the form
        // must stay open afterwards.
        progress.poll("progressbarap");
        // the user asks to cancel, then answers No: printing goes on
        progress.click("btncancel").answerConfirm(MessageBoxResult.No);
        assertFalse(progress.closed());
        // Waits for the background printing to finish, so the second poll sees it done and the
        // progress form closes.
        Threads.awaitIdle();
        progress.poll("progressbarap");
        assertTrue(progress.closed());
    }

    private static List<Object> billIds(Object... rows) {
        // Returns the billid column of the given list rows, ordered by billid rather than by the
        // order of the arguments.
        return QueryServiceHelper.query("dhc_mybilllist", "billid", new QFilter[]{new QFilter("id", "in", List.of(rows))},
                "billid").stream().map(r -> r.get("billid")).collect(Collectors.toList());
    }

    /** "template-id [bill ids]" of a preview file. */
    private static String preview(String url) {
        try {
            List<String> lines = Files.readAllLines(Path.of(URI.create(url)));
            // The second word of the file's first line is the template id. The third line, with
            // its "bills: " prefix removed, is compared with a List's toString; for example
            // "bills: [7, 8]" gives "[7, 8]".
            return lines.get(0).split(" ")[1] + " " + lines.get(2).substring("bills: ".length());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
