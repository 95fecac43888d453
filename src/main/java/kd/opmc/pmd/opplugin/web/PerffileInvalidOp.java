/*
 * Invalidates performance files after checking that no evaluation uses them. The validator fetches
 * the active evaluation objects for all selected file ids in one call and rejects any file that
 * has one. After the transaction, files whose billstatus is "A" are deleted through
 * PerffileApplicationService.deletePerffile. All other files are abandoned through
 * abandonPerffile, and their people's qualification certificates are then recalculated.
 */
package kd.opmc.pmd.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;
import kd.opmc.pmd.business.application.service.evaluobject.PerfFileEvaluObjectApplicationService;
import kd.opmc.pmd.business.file.PersonCertCommonHelper;

public class PerffileInvalidOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // billstatus decides between delete and abandon at the end, and person supplies the
        // person.id used for recalculation.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("bsled");
        fieldKeys.add("person");
        fieldKeys.add("archivesstatus");
        fieldKeys.add("billstatus");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                List<Long> ids = Arrays.stream(dataEntities).map(dataEntity-> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
                DynamicObject[] evaObjects = new PerfFileEvaluObjectApplicationService().getActEvalObjByFileIds(ids);
                // Keyed by the evaluation's perffile.id as a string so it matches each entity's id
                // string; when one file has several evaluation objects the later one is kept,
                // which is enough because only presence is tested.
                Map<String, DynamicObject> map = Arrays.stream(evaObjects).collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("perffile.id"), Function.identity(), (key1, key2) -> key2));
                // 校验：删除的档案是否被某个绩效考核活动使用
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject evaObject = map.get(dataEntity.getDataEntity().getString("id"));
                    if (evaObject != null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("该档案的人员已参与绩效考核活动，无法删除。",
                                "PerffileInvalidOp_0", "opmc-pmd-opplugin",
                                new Object[]{dataEntity.getDataEntity().getString("number")}));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] selectedRows = args.getDataEntities();
        // Each service is called only when its list has entries, so a batch made up only of "A"
        // files never triggers certificate recalculation.
        if (selectedRows != null) {
            ArrayList<Long> idDelList =new ArrayList<Long>(16);
            ArrayList<Long> idAbandonList =new ArrayList<Long>(16);
            ArrayList<Long> abandonPidList =new ArrayList<Long>(16);

            for(DynamicObject selectedRow : selectedRows) {
                if("A".equals(selectedRow.getString("billstatus"))){
                    idDelList.add(selectedRow.getLong("id"));
                } else {
                    idAbandonList.add(selectedRow.getLong("id"));
                    // abandonPidList grows in step with idAbandonList, so the same person appears
                    // twice when two of their files are abandoned.
                    abandonPidList.add(selectedRow.getLong("person.id"));
                }
            }

            if(!idDelList.isEmpty()){
                new PerffileApplicationService().deletePerffile(idDelList);
            }

            if(!idAbandonList.isEmpty()){
                new PerffileApplicationService().abandonPerffile(idAbandonList);
                PersonCertCommonHelper.calPersonCertByPersonId(abandonPidList);
            }
        }
    }
}
