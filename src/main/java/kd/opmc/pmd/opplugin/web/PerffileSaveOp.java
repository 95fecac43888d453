/*
 * Validates and saves performance files. Validation reads, in one query, the current employment
 * record for each file's depemp. It rejects a file whose startdate falls before that record's
 * startdate. It also rejects a file when another current-version file with the same depemp and
 * pmdorg and a billstatus other than "D" exists. Before the save transaction, bsed is copied from
 * startdate and a missing enddate gets a default. Afterwards the position and job fields of
 * current-version files are reloaded, overwritten with the submitted values and saved again.
 */
package kd.opmc.pmd.opplugin.web;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.pbs.common.utils.OpmcDateUtils;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * 绩效档案保存
 */
public class PerffileSaveOp extends HRDataBaseOp {

    private static final String STARTDATE = "startdate";

    private static final Log LOG = LogFactory.getLog(PerffileSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                // 查询任职经历对应的当前版本任职记录
                List<Long> depEmpIds = Arrays.stream(dataEntities)
                        .map(dataEntity -> dataEntity.getDataEntity().getLong("depemp.id"))
                        .collect(Collectors.toList());
                HRBaseServiceHelper empRelServiceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
                QFilter qf = new QFilter("depemp.id", "in", depEmpIds);
                qf.and(new QFilter("iscurrentversion", "=", "1"));
                DynamicObject[] empposrels = empRelServiceHelper.query(
                        "depemp,boid,startdate,company,postype,job", new QFilter[] {qf});
                // Keyed by depemp.id; if several current records share a depemp the first returned
                // is kept, so duplicates never make toMap throw.
                Map<Long, DynamicObject> empposrelMap = Arrays.stream(empposrels).collect(
                        Collectors.toMap(dy -> dy.getLong("depemp.id"), Function.identity(), (v1, v2) -> v1));

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 没有任职经历时不校验
                    if (HRObjectUtils.isEmpty(dataEntity.getDataEntity().getDynamicObject("depemp"))) {
                        continue;
                    }
                    DynamicObject empposrel =
                            empposrelMap.get(dataEntity.getDataEntity().getDynamicObject("depemp").getLong("id"));
                    DynamicObject data = dataEntity.getDataEntity();
                    // The date error needs a matching record and both dates set; it fires when
                    // dayBefore(file startdate, record startdate) is true.
                    if (empposrel != null && !ObjectUtils.isEmpty(data.getDate(STARTDATE)) && !ObjectUtils
                            .isEmpty(empposrel.get(STARTDATE)) && HRDateTimeUtils.dayBefore(data.getDate(STARTDATE),
                            (Date)empposrel.get(STARTDATE))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("“档案生效日期”应晚于“工作经历开始日期”。",
                                "PerffileSaveOp_0", "opmc-pmd-opplugin", new Object[0]));

                    }

                    // 同一绩效组织下不允许存在相同任职经历的未禁用当前版本档案
                    QFilter qFilter = new QFilter("depemp.id", "=", data.getLong("depemp.id"));
                    qFilter.and(new QFilter("pmdorg.id", "=", data.getLong("pmdorg.id")));
                    qFilter.and(new QFilter("billstatus", "!=", "D"));
                    qFilter.and(new QFilter("iscurrentversion", "=", "1"));
                    qFilter.and(new QFilter("pmdorg", "=", data.getLong("pmdorg.id")));
                    // A new file has id 0 and skips this filter; a saved file excludes itself so
                    // re-saving does not match its own record.
                    if (data.getLong("id") != 0) {
                        qFilter.and(new QFilter("id", "!=", data.getLong("id")));
                    }
                    // A service is created and one existence query runs per file.
                    PerffileApplicationService service = new PerffileApplicationService();
                    if (service.isExists(qFilter)) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("该绩效组织已存在相同的人员档案。", "PerffileSaveOp_1", "opmc-pmd-opplugin",
                                        new Object[0]));
                    }

                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // bsed always mirrors startdate, overwriting any prior value.
            dataEntity.set("bsed", dataEntity.getDate(STARTDATE));
            // Only a null enddate is replaced by the default from OpmcDateUtils; a given end date
            // is kept.
            if (dataEntity.get("enddate") == null) {
                dataEntity.set("enddate", OpmcDateUtils.getDefaultBsled());
            }
        }
    }

    /**
     * 将当前版本的任职相关字段回写到已保存的档案
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only entities flagged iscurrentversion are rewritten; toMap has no merge function here,
        // so two entities with the same id would throw IllegalStateException.
        Map<Long, DynamicObject> currDys = Arrays.stream(dataEntities).filter(dy -> dy.getBoolean("iscurrentversion"))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        PerffileEntityService perffileEntityService = new PerffileEntityService();
        DynamicObject[] dbCurrDys = perffileEntityService.query(
                "position,postype,empposrel,company,job,jobgrade,joblevel,jobclass,jobfamily,jobseq,finishdate",
                new QFilter[] {new QFilter("id", "in", currDys.keySet())});
        for (DynamicObject dbDy : dbCurrDys) {
            // Each stored record takes the listed fields from the submitted entity with the same
            // id, so the stored values match what was submitted.
            DynamicObject currDy = currDys.get(dbDy.getLong("id"));
            dbDy.set("position", currDy.get("position"));
            dbDy.set("postype", currDy.get("postype"));
            dbDy.set("empposrel", currDy.get("empposrel"));
            dbDy.set("company", currDy.get("company"));
            dbDy.set("job", currDy.get("job"));
            dbDy.set("jobgrade", currDy.get("jobgrade"));
            dbDy.set("joblevel", currDy.get("joblevel"));
            dbDy.set("jobclass", currDy.get("jobclass"));
            dbDy.set("jobfamily", currDy.get("jobfamily"));
            dbDy.set("jobseq", currDy.get("jobseq"));
            dbDy.set("finishdate", currDy.get("finishdate"));
        }
        // Saves the reloaded records carrying the copied values.
        perffileEntityService.save(dbCurrDys);
    }

}
