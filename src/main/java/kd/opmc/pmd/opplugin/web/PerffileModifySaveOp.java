/*
 * Saves a performance file change bill and applies its new archive status. A validator loads each
 * bill's linked file, sets the new status on it in memory and, when that status is "1", runs
 * PersonCertCommonHelper certificate and certificate-count checks. Failures become fatal errors or
 * a warning option. beginOperationTransaction then, for each bill, writes the status to all of the
 * person's matching file records and saves the bill in one transaction. endOperationTransaction
 * recalculates certificates for each bill's person.
 */
package kd.opmc.pmd.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.pmd.business.file.PersonCertCommonHelper;

/**
 * @description: 绩效档案变更单 保存
 */

public class PerffileModifySaveOp extends HRDataBaseOp {

    /**
     * Static helpers shared by every invocation, bound to the file entity and the change bill
     * entity.
     */
    private static final HRBaseServiceHelper PEFFILE_HELPER = new HRBaseServiceHelper("pmd_perffile");
    private static final HRBaseServiceHelper MODIFY_HELPER = new HRBaseServiceHelper("pmd_perffilemodify");
    private static final Log LOG = LogFactory.getLog(PerffileModifySaveOp.class);

    /**
     * 开启事务
     *
     * @param args args
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Each bill in the batch is applied to its files and saved.
        for (DynamicObject dynamicObject : args.getDataEntities()) {
            int newarchivesstatus = dynamicObject.getInt("newarchivesstatus");
            /**
             * 获取当前档案
             */
            DynamicObject perffile = dynamicObject.getDynamicObject("pmdfile");
            /**
             * 获取当前人员所有档案
             */
            QFilter boIdFilter = new QFilter("boid", "=", perffile.getLong("boid"));
            // Together these filters select every record with the file's boid whose bsled is after now
            // and whose datastatus is "1", so all matching records get the new status, not only the
            // selected file.
            QFilter bsledFilter = new QFilter("bsled", ">", new Date());
            QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
            DynamicObject[] perffiles = PEFFILE_HELPER.query("id,archivesstatus,modifytime", new QFilter[] {boIdFilter,
                bsledFilter, datastatusFilter});
            // Changes are made in memory only; if the query finds nothing, only the bill gets saved.
            for (DynamicObject newperffile : perffiles) {
                newperffile.set("archivesstatus", newarchivesstatus);
                newperffile.set("modifytime", new Date());
            }
            // 保存
            try (TXHandle txHandle = TX.required()) {
                // Both writes share one required transaction: on any exception it is logged, the
                // transaction is marked for rollback and the exception is rethrown, so neither the
                // status update nor the bill is kept.
                try {
                    PEFFILE_HELPER.updateDatas(perffiles);
                    MODIFY_HELPER.saveOne(dynamicObject);
                } catch (Exception ex) {
                    LOG.error(ex);
                    txHandle.markRollback();
                    throw ex;
                }
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The files list keeps growing across the loop, so each bill with status "1" sends every
        // file loaded so far to verifyCert. Failures are matched on person.personindexid against
        // all bills in the batch, not only the current one.
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                List<DynamicObject> files = new ArrayList<>(dataEntities.length);
                for (ExtendedDataEntity changeData : dataEntities) {

                    DynamicObject data = changeData.getDataEntity();
                    /** 获取关联档案 **/
                    DynamicObject file = PEFFILE_HELPER.queryOne(data.getLong("pmdfile.id"));
                    files.add(file);
                    file.set("archivesstatus", data.getString("newarchivesstatus"));
                    /** 状态为启用 时进行 校验 **/
                    if (HRStringUtils.equals(data.getString("newarchivesstatus"), "1")) {
                        Map<String, Object> veryfiResult = PersonCertCommonHelper.verifyCert(files);
                        if (veryfiResult.size() > 0) {
                            // An empty result map skips every check below for this bill.
                            Set<Long> failList = (Set<Long>)veryfiResult.get("failList");
                            String message = (String)veryfiResult.get("message");
                            if (failList != null) {
                                for (ExtendedDataEntity dataEntity : dataEntities) {
                                    Long pid = dataEntity.getDataEntity().getLong("person.personindexid");
                                    if (failList.contains(pid)) {
                                        LOG.info("[cert]:validateSalaryfileImportCert cert fail,pid={}", pid);
                                        this.addFatalErrorMessage(dataEntity, message);
                                    }
                                }
                            } else {
                                // An empty set replaces a missing failList so the count check can
                                // call contains without a null test.
                                failList = new HashSet<>(16);
                            }
                            /**
                             * 校验需要控制数量的证书
                             */
                            if (veryfiResult.get("requireList") != null) {
                                // The required ids go to verifyCertCount, and its result replaces
                                // veryfiResult from here on.
                                List<Long> requireList =
                                    ((Set<Long>)veryfiResult.get("requireList")).stream().collect(Collectors.toList());
                                if (requireList.size() > 0) {
                                    veryfiResult = PersonCertCommonHelper.verifyCertCount(requireList);
                                    List<Long> existeds = (List<Long>)veryfiResult.get("EXISTID");
                                    // When DATA's infoType is "FORBIDDEN" (case ignored), each
                                    // bill whose person is not in EXISTID gets a fatal error
                                    // unless it already failed the first check. A null EXISTID
                                    // adds no error.
                                    if (HRStringUtils.equalsIgnoreCase(
                                        ((Map<String, String>)veryfiResult.get("DATA")).get("infoType"), "FORBIDDEN")
                                        && requireList != null) {
                                        for (ExtendedDataEntity dataEntity : dataEntities) {
                                            Long pid = dataEntity.getDataEntity().getLong("person.personindexid");
                                            if (existeds != null && !existeds.contains(pid)) {
                                                if (!failList.contains(pid)) {
                                                    this.addFatalErrorMessage(dataEntity, ResManager
                                                        .loadKDString("审核失败。", "PerffileModifySaveOp_0",
                                                            "opmc-pmd-opplugin", new Object[0]));
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                            /**
                             * 设置警告提示
                             */
                            Map<String, String> checkCountMap = veryfiResult.get("MSG") != null
                                ? (Map<String, String>)veryfiResult.get("MSG") : (Map<String, String>)veryfiResult.get(
                                    "DATA");
                            // checkCountMap is MSG, or DATA if MSG is absent, taken from whichever
                            // result veryfiResult holds now (the count result if that check ran).
                            // A showMessage of "true" stores message as option showWarningTip
                            // without adding an error.
                            if ("true".equals(checkCountMap.get("showMessage"))) {
                                this.getOption().setVariableValue("showWarningTip",
                                    checkCountMap.get("message"));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // 绩效档案变更数据
        DynamicObject[] perfModifys = args.getDataEntities();
        // Runs after the transaction; an empty batch skips recalculation.
        if (ArrayUtils.isEmpty(perfModifys)) {
            return;
        }
        // 获取变更单中的人员id集合
        List<Long> pIds =
            Arrays.stream(perfModifys).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        // 按人员重新计算证书
        PersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }
}
