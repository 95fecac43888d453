/*
 * Handles a performance file change. It runs the certificate validator, copies bsed and bsled into
 * startdate and enddate, and then recalculates qualification certificates. The date copy happens
 * first on the entity inside the transaction. It happens again after the transaction on every
 * stored pmd_perffile row that shares the first entity's boid, so all rows of that file end up
 * with matching dates.
 */
package kd.opmc.pmd.opplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pmd.business.file.PersonCertCommonHelper;
import kd.opmc.pmd.opplugin.validator.PersonCertValidator;

public class PerfFileChangeOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PerfFileChangeOp.class);

    private static final HRBaseServiceHelper PERFFILE_HELPER = new HRBaseServiceHelper("pmd_perffile");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // person.personindexid must be loaded because PersonCertValidator reads it from every
        // entity.
        fieldKeys.add("person.personindexid");
        fieldKeys.add("person.name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new PersonCertValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only the first entity gets the copied dates; any other entity in a batch keeps its own
        // startdate and enddate here.
        DynamicObject dataEntity = e.getDataEntities()[0];
        dataEntity.set("startdate",dataEntity.getDate("bsed"));
        dataEntity.set("enddate",dataEntity.getDate("bsled"));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject perffile = dataEntities[0];
        QFilter boIdFilter = new QFilter("boid", "=", perffile.getLong("boid"));
        // The query loads only id and the four date fields, which is all the loop below reads or
        // sets.
        DynamicObject[] perffiles = PERFFILE_HELPER.query("id,startdate,enddate,bsed,bsled", new QFilter[]{boIdFilter});
        for (DynamicObject newperffile : perffiles) {
            newperffile.set("startdate",newperffile.getDate("bsed"));
            newperffile.set("enddate",newperffile.getDate("bsled"));
        }
        PERFFILE_HELPER.updateDatas(perffiles);
        // 重新计算人员资格证书
        List<Long> pIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        PersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }
}
