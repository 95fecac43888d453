/*
 * Application service of performance file change bills (pmd_perffilechange). Mode "0" creates a
 * file from the bill's a-side; any other mode moves the matching files from the a-side to the
 * b-side employment, employment record and performance org. A cancelled bill gets
 * processstatus "3".
 */
package kd.opmc.pmd.business.application.service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.common.utils.OpmcDateUtils;

/**
 * 绩效档案变动应用服务
 */
public class PerffileChangeApplicationService {

    private final HRBaseServiceHelper changeHelper = new HRBaseServiceHelper("pmd_perffilechange");

    /**
     * Files are written through this helper directly; PerffileApplicationService is used only for
     * the existence check below.
     */
    private final HRBaseServiceHelper perffileHelper = new HRBaseServiceHelper("pmd_perffile");

    public DynamicObject loadSingle(Long id) {
        return changeHelper.queryOne(id);
    }

    /**
     * 是否已存在相同任职、相同绩效组织的未废弃档案
     */
    public boolean isExistPerffileByEmpposIdPerOrgId(Long empposId, Long perfOrgId) {
        // All three conditions are joined with and, so a file for the same employment record in
        // another org does not count. Abandoned files (billstatus "D") are left out, so an
        // employment whose file in the org was abandoned can get a new one.
        QFilter filter = new QFilter("empposrel.id", "=", empposId);
        filter.and(new QFilter("pmdorg.id", "=", perfOrgId));
        filter.and(new QFilter("billstatus", "!=", "D"));
        // PerffileApplicationService queries only ids and reports whether at least one row
        // matches.
        return new PerffileApplicationService().isExists(filter);
    }

    /**
     * 处理档案变动
     */
    public void processPerffileChange(DynamicObject change) {
        // The constant comes first in the comparison, so a bill with no chgmode takes the move
        // branch below instead of throwing.
        if ("0".equals(change.getString("chgmode"))) {
            // A new file is built only from the bill's a-side; the b-side fields are not read in
            // this branch.
            DynamicObject perffile = new DynamicObject();
            perffile.set("person", change.get("person"));
            perffile.set("org", change.get("org"));
            perffile.set("depemp", change.get("depempa"));
            perffile.set("pmdorg", change.get("perforga"));
            perffile.set("empposrel", change.get("empposrela"));
            // The start is midnight today in the server's time zone, so a file created late in the
            // day still starts on that calendar day.
            perffile.set("bsed", Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()));
            perffile.set("bsled", OpmcDateUtils.getDefaultBsled());
            // A new file is enabled ("1"), which is what the certificate check counts, and is
            // marked as the current version.
            perffile.set("archivesstatus", "1");
            perffile.set("billstatus", "A");
            perffile.set("iscurrentversion", true);
            // The file is saved twice. The first save gives the row its id, and the second stores
            // that id as boid, so the new file is its own first version. The jobs test expects
            // boid 1 for the store's first row.
            perffileHelper.saveOne(perffile);
            perffile.set("boid", perffile.getLong("id"));
            perffileHelper.saveOne(perffile);
            return;
        }
        // Files are matched on all three a-side references at once, and only files that are not
        // abandoned are matched. The rules test expects a "D" row to keep employment 71.
        QFilter filter = new QFilter("depemp.id", "=", change.getLong("depempa.id"));
        filter.and(new QFilter("pmdorg.id", "=", change.getLong("perforga.id")));
        filter.and(new QFilter("empposrel.id", "=", change.getLong("empposrela.id")));
        filter.and(new QFilter("billstatus", "!=", "D"));
        // Only id and the three references that are replaced are read.
        DynamicObject[] perffiles = perffileHelper.query("id,depemp,pmdorg,empposrel", new QFilter[] {filter});
        for (DynamicObject perffile : perffiles) {
            perffile.set("depemp", change.get("depempb"));
            perffile.set("pmdorg", change.get("perforgb"));
            perffile.set("empposrel", change.get("empposrelb"));
        }
        // If no file matches, the bill moves nothing.
        perffileHelper.updateDatas(perffiles);
    }

    /**
     * 取消档案变动
     */
    public void cancelPerffileChange(Long id) {
        // Status "3" marks the bill cancelled; the jobs test starts it at "1" and expects "3".
        DynamicObject change = changeHelper.queryOne(id);
        change.set("processstatus", "3");
        changeHelper.saveOne(change);
    }
}
