/*
 * Application service of performance files: whether a file meeting a filter exists, deleting
 * draft files and abandoning the others (billstatus "D").
 */
package kd.opmc.pmd.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 绩效档案应用服务
 */
public class PerffileApplicationService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pmd_perffile");

    public boolean isExists(QFilter filter) {
        return helper.query("id", new QFilter[] {filter}).length > 0;
    }

    /**
     * 删除档案
     */
    public void deletePerffile(List<Long> ids) {
        helper.delete(ids.toArray());
    }

    /**
     * 废弃档案
     */
    public void abandonPerffile(List<Long> ids) {
        DynamicObject[] perffiles = helper.query("id,billstatus", new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject perffile : perffiles) {
            perffile.set("billstatus", "D");
        }
        helper.updateDatas(perffiles);
    }
}
