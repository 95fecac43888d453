/*
 * Saves and applies a performance file change. The validator rejects a change whose stored chgmode
 * is "0" when a file already exists for the same employment relation and performance organization.
 * Inside the transaction the first entity gets processstatus "2" and goes to
 * PerffileChangeApplicationService.processPerffileChange. Afterwards the affected pmd_perffile
 * rows are found by depemp, pmdorg and empposrel, using the a-side fields for mode "0" and the
 * b-side fields otherwise. Their startdate and enddate are reset from bsed and bsled, and outside
 * mode "0" the people's certificates are recalculated.
 */
package kd.opmc.pmd.opplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.pmd.business.application.service.PerffileChangeApplicationService;
import kd.opmc.pmd.business.file.PersonCertCommonHelper;

public class PerffileChangeSaveOp extends HRDataBaseOp {

    private static final HRBaseServiceHelper PERFFILE_HELPER = new HRBaseServiceHelper("pmd_perffile");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject dynamicObject = args.getDataEntities()[0];
        // For chgmode "0", org is copied from perforga before processing, so the service receives
        // the entity with both fields equal.
        if("0".equals(dynamicObject.getString("chgmode"))){
            dynamicObject.set("org", dynamicObject.get("perforga"));
        }
        dynamicObject.set("processstatus", "2");
        PerffileChangeApplicationService fileChangeApplicationService = new PerffileChangeApplicationService();
        fileChangeApplicationService.processPerffileChange(dynamicObject);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    // The mode comes from the stored change loaded by primary key, not from the
                    // submitted values, while the ids checked come from the submitted empposrela
                    // and perforga.
                    DynamicObject oldChange = new PerffileChangeApplicationService().loadSingle((Long) data.getPkValue());
                    if ("0".equals(oldChange.getString("chgmode"))) {
                        boolean exist = new PerffileChangeApplicationService().isExistPerffileByEmpposIdPerOrgId(data.getDynamicObject("empposrela").getLong("id"), data.getDynamicObject("perforga").getLong("id"));
                        if (exist) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("创建失败，已存在相同任职的档案。",
                                            "PerffileChangeSaveOp_0", "opmc-pmd-opplugin", new Object[0]));
                            // Returns after the first conflict, so later entities in the batch are
                            // not checked in this pass.
                            return;
                        }
                    }
                }
            }

        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject perffileChange = e.getDataEntities()[0];
        DynamicObject[] perffiles;
        // Both branches exclude rows with billstatus "D"; only the ids used for matching differ.
        if ("0".equals(perffileChange.getString("chgmode"))) {
            QFilter depempFilter = new QFilter("depemp.id","=", perffileChange.getLong("depempa.id"));
            QFilter pmdorgFilter = new QFilter("pmdorg.id","=", perffileChange.getLong("perforga.id"));
            QFilter empposrelFilter = new QFilter("empposrel.id","=", perffileChange.getLong("empposrela.id"));
            QFilter billstatusFilter = new QFilter("billstatus","!=", "D");
            perffiles = PERFFILE_HELPER.query("id,startdate,enddate,bsed,bsled", new QFilter[]{depempFilter, pmdorgFilter, empposrelFilter, billstatusFilter});
        } else {
            QFilter depempFilter = new QFilter("depemp.id","=", perffileChange.getLong("depempb.id"));
            QFilter pmdorgFilter = new QFilter("pmdorg.id","=", perffileChange.getLong("perforgb.id"));
            QFilter empposrelFilter = new QFilter("empposrel.id","=", perffileChange.getLong("empposrelb.id"));
            QFilter billstatusFilter = new QFilter("billstatus","!=", "D");
            // Only this branch loads person.id, because only this branch recalculates
            // certificates.
            perffiles = PERFFILE_HELPER.query("id,startdate,enddate,bsed,bsled,person.id", new QFilter[]{depempFilter, pmdorgFilter, empposrelFilter, billstatusFilter});
            // Every matched file contributes its person id, so one person can appear more than
            // once in pIds.
            List<Long> pIds = Arrays.stream(perffiles).map(dy ->dy.getLong("person.id")).collect(Collectors.toList());
            PersonCertCommonHelper.calPersonCertByPersonId(pIds);
        }
        for (DynamicObject newperffile : perffiles) {
            newperffile.set("startdate",newperffile.getDate("bsed"));
            newperffile.set("enddate",newperffile.getDate("bsled"));
        }
        // All matched rows are written in one call after their dates are reset from bsed and
        // bsled.
        PERFFILE_HELPER.updateDatas(perffiles);
    }


}
