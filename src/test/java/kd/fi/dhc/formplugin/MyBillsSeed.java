package kd.fi.dhc.formplugin;

import static kd.fi.dhc.BillFixture.BILL;
import static kd.fi.dhc.BillFixture.bill;
import static kd.fi.dhc.BillFixture.save;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Workflow;
import kd.fi.dhc.BillFixture;

/**
 * My bills of two users (J1, J2), made as the product makes them: source bills synchronised into dhc_mybilllist.
 * Mine: R-1 (draft, audited after the sync), R-2 (submitted, in a process), R-3 (made by the other user for me);
 * the other user's: R-4. Kind: the sample bill's classification; emptyKind holds no bill.
 */
final class MyBillsSeed {
    final long me;
    final long other;
    final Object kind;
    final Object emptyKind;
    final long audited;
    final long inProcess;
    final long forMe;

    /**
     * Order matters: users and org first because the bills refer to them, the classification
     * before the sync so synced rows find their kind, and R-1's status change and the process
     * start only after the sync.
     */
    MyBillsSeed() {
        BillFixture.clear();
        me = (Long) save("bos_user", "number", "u-mine", "name", "王五").getPkValue();
        other = (Long) save("bos_user", "number", "u-other", "name", "赵六").getPkValue();
        Object org = save("bos_org", "number", "o-mine", "name", "总部").getPkValue();
        BillFixture.mapColumns();
        BillFixture.map("CDN_1", "A", "description", "C");
        DynamicObject classification = BusinessDataServiceHelper.newDynamicObject("dhc_billclassification");
        BillFixture.set(classification, "name", "日常费用");
        // Only this entry ties BILL to a classification; emptyKind is saved without entries, so no
        // bill falls under it.
        classification.getDynamicObjectCollection("entryentity").addNew().set("billnew", BILL);
        SaveServiceHelper.save(new DynamicObject[]{classification});
        kind = classification.getPkValue();
        emptyKind = save("dhc_billclassification", "name", "空分类").getPkValue();
        audited = bill("R-1", "A", "2024-03-01", me, org, "差旅");
        inProcess = bill("R-2", "B", "2024-03-08", me, org, "餐费");
        forMe = bill("R-3", "B", "2024-03-02", me, other, org, "住宿");
        long notMine = bill("R-4", "A", "2024-03-03", other, org, "交通");
        // The sync copies R-1 as draft ("A"). The later change to "C" exists only on the source
        // bill until a status run carries it over.
        BillFixture.sync(audited, inProcess, forMe, notMine);
        // after the sync: R-1 is audited, R-2 waits at a node
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(audited, BILL);
        bill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        Workflow.start(inProcess, "部门经理审批", "李四");
    }

    /**
     * The process on R-2 is ended before the fixture removes the bills. Users go last because the
     * bills refer to them.
     */
    void clear() {
        Workflow.end(inProcess);
        BillFixture.clear();
        DeleteServiceHelper.delete("dhc_billclassification", new QFilter[]{new QFilter("id", "=", emptyKind)});
        DeleteServiceHelper.delete("bos_user", new QFilter[]{new QFilter("id", "in", List.of(me, other))});
    }
}
