/*
 * Application service of the evaluation objects (pmd_evaluobject) that use performance files.
 */
package kd.opmc.pmd.business.application.service.evaluobject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核对象应用服务
 */
public class PerfFileEvaluObjectApplicationService {

    /**
     * 按档案id查询考核对象
     */
    public DynamicObject[] getActEvalObjByFileIds(List<Long> fileIds) {
        return new HRBaseServiceHelper("pmd_evaluobject").query("id,perffile",
                new QFilter[] {new QFilter("perffile.id", "in", fileIds)});
    }
}
