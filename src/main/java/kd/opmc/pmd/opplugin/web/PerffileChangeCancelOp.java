/*
 * Cancels a performance file change by passing the id of the first entity in the transaction to
 * PerffileChangeApplicationService.cancelPerffileChange; other selected entities are not passed
 * on.
 */
package kd.opmc.pmd.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.pmd.business.application.service.PerffileChangeApplicationService;

public class PerffileChangeCancelOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        PerffileChangeApplicationService fileChangeApplicationService = new PerffileChangeApplicationService();
        fileChangeApplicationService.cancelPerffileChange(dataEntities[0].getLong("id"));
    }

}
