/*
 * Checks the qualification certificates of the people behind each performance file and blocks
 * failing files with a fatal error. All files go to PersonCertCommonHelper.verifyCert first, and
 * every entity whose person.personindexid is in the returned fail set is marked. People in the
 * returned require set are then passed to verifyCertCount, and when that reports "FORBIDDEN",
 * anyone not listed as existing is marked too. The last result map obtained can supply a warning
 * text, which is handed to the operation through the showWarningTip option variable.
 */
package kd.opmc.pmd.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pmd.business.file.PersonCertCommonHelper;

/**
 * @description 人员资格证书校验
 */
public class PersonCertValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(PersonCertValidator.class);

    public PersonCertValidator() {
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // A null or empty batch returns at once, so no helper is called and no warning tip is set.
        if ((dataEntities == null) || dataEntities.length == 0) {
            return;
        }
        validatePerfFileImportCert(dataEntities);
    }

    private void validatePerfFileImportCert(ExtendedDataEntity[] dataEntities) {
        List<DynamicObject> files = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            files.add(data);
        }
        // 校验档案人员的资格证书
        Map<String,Object> veryfiResult = PersonCertCommonHelper.verifyCert(files);
        // Both sets hold person index ids: failList are people who already failed, requireList are
        // people who still need a count check; either may be absent.
        Set<Long> failList = (Set<Long>) veryfiResult.get("failList");
        // 需要校验数量的人员
        Set<Long> requireList = (Set<Long>)veryfiResult.get("requireList");
        if (failList != null) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Long pid = dataEntity.getDataEntity().getLong("person.personindexid");
                if (failList.contains(pid)) {
                    LOGGER.info("[cert]:validateSalaryfileImportCert cert fail,pid={}", pid);
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("审核失败。", "PersonCertValidator_0", "opmc-pmd-opplugin", new Object[0]));
                }
            }
        }else{
            // An empty set replaces a missing fail set so the count pass below can call contains
            // without a null check.
            failList = new HashSet<Long>(16);
        }

        // 证书数量判断
        if (requireList != null && requireList.size() > 0) {
            // The count result overwrites the first result, so whenever this call runs the warning
            // tip at the end comes from it.
            veryfiResult = PersonCertCommonHelper.verifyCertCount(Arrays.asList(requireList.toArray()));
            if (HRStringUtils.equalsIgnoreCase((String) ((Map<String, Object>) veryfiResult.get("DATA")).get("infoType"), "FORBIDDEN")) {
                // People listed in EXISTID pass; if the list is null, every entity is skipped.
                List<Long> existeds = (List<Long>) veryfiResult.get("EXISTID");
                if (requireList != null) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        Long pid = dataEntity.getDataEntity().getLong("person.personindexid");
                        // Skipping ids already in failList stops one person getting the same fatal
                        // error twice, e.g. pid 7 in failList but not in EXISTID is marked only
                        // once.
                        if (existeds == null || existeds.contains(pid) || failList.contains(pid)) {
                            continue;
                        }
                        LOGGER.info("[cert]:validateSalaryfileImportCert cert fail,pid={}", pid);
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("审核失败。", "PersonCertValidator_0", "opmc-pmd-opplugin", new Object[0]));
                    }
                }
            }
        }
        // 需要时把提示信息传给操作
        Map<String, String> checkCountMap = (Map<String, String>) veryfiResult.get("DATA") != null ? (Map<String, String>) veryfiResult.get("DATA") : (Map<String, String>) veryfiResult.get("MSG");
        if ("true".equals(checkCountMap.get("showMessage"))) {
            getOption().setVariableValue("showWarningTip", checkCountMap.get("message"));
        }
    }
}
