/*
 * Domain service of performance files, over PerffileEntityService.
 */
package kd.opmc.pmd.business.domain.perffile.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * 绩效档案领域服务
 */
public class PerffileDomainService {

    /**
     * Each domain service builds its own entity service, which holds its own pmd_perffile helper.
     */
    private final PerffileEntityService entityService = new PerffileEntityService();

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return entityService.query(fields, filters);
    }

    /**
     * The entity service takes an array, so the collection is copied into one first. An empty
     * collection gives an empty array.
     */
    public void save(DynamicObjectCollection perffiles) {
        entityService.save(perffiles.toArray(new DynamicObject[0]));
    }
}
