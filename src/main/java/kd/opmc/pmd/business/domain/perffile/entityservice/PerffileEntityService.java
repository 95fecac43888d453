/*
 * Data access of performance files (pmd_perffile): queries by filters and saves rows.
 */
package kd.opmc.pmd.business.domain.perffile.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 绩效档案实体服务
 */
public class PerffileEntityService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pmd_perffile");

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return helper.query(fields, filters);
    }

    public void save(DynamicObject[] perffiles) {
        helper.updateDatas(perffiles);
    }
}
