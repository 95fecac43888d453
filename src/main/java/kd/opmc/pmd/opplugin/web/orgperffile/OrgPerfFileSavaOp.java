/*
 * Before the save transaction, copies each record's admin org type and company ids onto the
 * record's own orgtype and company fields.
 */
package kd.opmc.pmd.opplugin.web.orgperffile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 组织绩效档案保存Op
 */
public class OrgPerfFileSavaOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads adminorg so the later adminorg.orgtype.id and adminorg.company.id reads have data.
        e.getFieldKeys().add("adminorg");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // The ids are read as long values through the adminorg reference.
            dataEntity.set("orgtype", dataEntity.getLong("adminorg.orgtype.id"));
            dataEntity.set("company", dataEntity.getLong("adminorg.company.id"));
        }
    }
}
