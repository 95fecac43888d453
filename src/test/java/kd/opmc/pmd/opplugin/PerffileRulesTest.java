/*
 * The rules and error paths the jobs rest on, grouped by rule: the save checks, the import
 * results, invalidation, the person certificate check behind the licence, and file change bills.
 */
package kd.opmc.pmd.opplugin;

import static kd.opmc.pmd.opplugin.PerffileJobsTest.HOLDER;
import static kd.opmc.pmd.opplugin.PerffileJobsTest.run;
import static kd.opmc.pmd.opplugin.PerffileJobsTest.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.OperationRunner;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PerffileRulesTest {

    /**
     * Row 0 has no id and starts 2026-02-28, a day before the employment's 2026-03-01, so it fails
     * the date check. Row 5 is the stored file saved again and is not its own duplicate, so its
     * new number is kept. Row 6 repeats depemp 22 in org 31 and is refused.
     */
    @Test
    void saveRefusesAnEarlyStartAndASecondFileForTheSameEmploymentInTheOrg() throws Exception {
        OperationRunner.Result result = run("PerffileSaveOp", "save", "pmd_perffile", "{store: {"
                + "hrpi_empposorgrel: [{id: 11, depemp: {id: 21}, startdate: '2026-03-01', iscurrentversion: true}],"
                + "pmd_perffile: [{id: 5, depemp: {id: 22}, pmdorg: {id: 31}, billstatus: 'C', iscurrentversion: true}]},"
                + "data: [{depemp: {id: 21}, pmdorg: {id: 31}, startdate: '2026-02-28'},"
                + "{id: 5, depemp: {id: 22}, pmdorg: {id: 31}, billstatus: 'C', iscurrentversion: true, number: 'again'},"
                + "{id: 6, depemp: {id: 22}, pmdorg: {id: 31}, iscurrentversion: true}]}");
        // A row without an id is keyed 0. The test also expects the keys in the order the rows
        // were given.
        assertEquals(Arrays.asList(0L, 6L), Arrays.asList(result.errors.keySet().toArray()));
        assertEquals("“档案生效日期”应晚于“工作经历开始日期”。", result.errors.get(0L).get(0));
        assertEquals("该绩效组织已存在相同的人员档案。", result.errors.get(6L).get(0));
        assertEquals("again", stored("pmd_perffile", 5).getString("number"));
    }

    @Test
    void importReportsEarlierResultsAndThePersonGroup() throws Exception {
        // Rows 1 and 2 carry earlier import results, row 3 has no person group, and row 4's group
        // has business field 105011 instead of 105010. Each row is expected to get exactly one
        // message.
        OperationRunner.Result result = run("PerffileImportValidateOp", "save", "pmd_perffile",
                "{option: {validateResult: {'1': 'depempEmpty', '2': 'depempMulti'}}, data: ["
                + "{id: 1, pmdperson: {bussinessfield: {id: 105010}}}, {id: 2, pmdperson: {bussinessfield: {id: 105010}}},"
                + "{id: 3, number: 'none'}, {id: 4, pmdperson: {bussinessfield: {id: 105011}}}]}");
        assertEquals(Collections.singletonList("没有关联到有效的组织人。"), result.errors.get(1L));
        assertEquals(Collections.singletonList("关联的“组织人”不唯一。"), result.errors.get(2L));
        assertEquals(Collections.singletonList("请填写“绩效人员组”。"), result.errors.get(3L));
        assertEquals(Collections.singletonList("绩效人员组的业务类型不属于绩效管理。"), result.errors.get(4L));
    }

    /**
     * File 1, a draft ("A"), is expected to be deleted. File 3 is used by an evaluation object, so
     * it is refused and stays "C". Person 41 still has file 2 enabled and not abandoned, so the
     * certificate is kept.
     */
    @Test
    void invalidRefusesAFileInUseDeletesDraftsAndKeepsACertificateStillNeeded() throws Exception {
        OperationRunner.Result result = run("PerffileInvalidOp", "invalid", "pmd_perffile", "{store: {" + HOLDER
                + ", pmd_evaluobject: [{id: 1, perffile: {id: 3}}], pmd_perffile: ["
                + "{id: 1, person: {id: 41}, archivesstatus: '1', billstatus: 'A'},"
                + "{id: 2, person: {id: 41}, archivesstatus: '1', billstatus: 'C'},"
                + "{id: 3, person: {id: 43}, archivesstatus: '1', billstatus: 'C'}]}, data: [{id: 1}, {id: 3}]}");
        assertEquals(Collections.singleton(3L), result.errors.keySet());
        assertNull(stored("pmd_perffile", 1));
        assertEquals("C", stored("pmd_perffile", 3).getString("billstatus"));
        assertEquals(1, HRBaseServiceHelper.STORE.get("pmd_personcert").size());
    }

    /**
     * The licence in these tests grants no certificates. Person 41 holds one and passes, while
     * person 52 needs one with 0 free, so 1 > 0 refuses row 2 and it stays "B".
     */
    @Test
    void auditPassesAHolderAndRefusesANewPersonTheLicenceHasNoCertificateFor() throws Exception {
        OperationRunner.Result result = run("PerffileListAuditOp", "audit", "pmd_perffile", "{store: {" + HOLDER + ", pmd_perffile: ["
                + "{id: 1, boid: 1, person: {id: 41, personindexid: 51}, archivesstatus: '1', billstatus: 'B', iscurrentversion: true},"
                + "{id: 2, boid: 2, person: {id: 42, personindexid: 52}, archivesstatus: '1', billstatus: 'B', iscurrentversion: true}]},"
                + "data: [{id: 1}, {id: 2}]}");
        assertEquals(Collections.singleton(2L), result.errors.keySet());
        // Only the presence of this caller variable is checked, not its value.
        assertNotNull(result.variables.get("showWarningTip"));
        assertEquals("C", stored("pmd_perffile", 1).getString("billstatus"));
        assertEquals("B", stored("pmd_perffile", 2).getString("billstatus"));
    }

    /**
     * Person 42 holds no certificate and none is free, so enabling is refused and the file stays
     * "0". Nothing is stored for pmd_perffilemodify, which is why STORE gives null for that
     * entity.
     */
    @Test
    void modifyRefusesToEnableAFileOfANewPerson() throws Exception {
        OperationRunner.Result result = run("PerffileModifySaveOp", "save", "pmd_perffilemodify", "{store: {pmd_perffile: ["
                + "{id: 1, boid: 1, person: {id: 42, personindexid: 52}, archivesstatus: '0', datastatus: '1', bsled: '2999-12-31'}]},"
                + "data: [{pmdfile: {id: 1, boid: 1}, newarchivesstatus: '1', person: {id: 42, personindexid: 52}}]}");
        assertEquals(Collections.singleton(0L), result.errors.keySet());
        assertNotNull(result.variables.get("showWarningTip"));
        assertEquals("0", stored("pmd_perffile", 1).getString("archivesstatus"));
        assertNull(HRBaseServiceHelper.STORE.get("pmd_perffilemodify"));
    }

    /**
     * Stored file 1 has employment 71 in org 31 and is not abandoned, which is the match
     * isExistPerffileByEmpposIdPerOrgId looks for. The bill is refused, and the store still holds
     * one file.
     */
    @Test
    void changeBillOfModeZeroIsRefusedWhereTheEmploymentHasAFileInTheOrg() throws Exception {
        OperationRunner.Result result = run("PerffileChangeSaveOp", "save", "pmd_perffilechange", "{store: {"
                + "pmd_perffile: [{id: 1, empposrel: {id: 71}, pmdorg: {id: 31}, billstatus: 'C'}],"
                + "pmd_perffilechange: [{id: 1, chgmode: '0', perforga: {id: 31}, depempa: {id: 21}, empposrela: {id: 71}}]},"
                + "data: [{id: 1}]}");
        assertEquals(Collections.singletonList("创建失败，已存在相同任职的档案。"), result.errors.get(1L));
        assertEquals(1, HRBaseServiceHelper.STORE.get("pmd_perffile").size());
    }

    /**
     * Mode "1" moves file 1 from employment 71 and org 31 to 73 and 32, and its bsed 2026-06-01 is
     * expected as startdate. File 2 is abandoned ("D"), so it is not matched and keeps 71.
     */
    @Test
    void changeBillOfAnotherModeMovesTheLiveFilesToTheBSide() throws Exception {
        run("PerffileChangeSaveOp", "save", "pmd_perffilechange", "{store: {pmd_perffile: ["
                + "{id: 1, person: {id: 42}, depemp: {id: 21}, empposrel: {id: 71}, pmdorg: {id: 31}, billstatus: 'C',"
                + " archivesstatus: '1', bsed: '2026-06-01', bsled: '2999-12-31'},"
                + "{id: 2, person: {id: 42}, depemp: {id: 21}, empposrel: {id: 71}, pmdorg: {id: 31}, billstatus: 'D'}],"
                + "pmd_perffilechange: [{id: 1, chgmode: '1', perforga: {id: 31}, depempa: {id: 21}, empposrela: {id: 71},"
                + " perforgb: {id: 32}, depempb: {id: 22}, empposrelb: {id: 73}}]}, data: [{id: 1}]}");
        assertEquals(73, stored("pmd_perffile", 1).getLong("empposrel.id"));
        assertEquals(32, stored("pmd_perffile", 1).getLong("pmdorg.id"));
        assertEquals("2026-06-01", PerffileJobsTest.day(stored("pmd_perffile", 1), "startdate"));
        assertEquals(71, stored("pmd_perffile", 2).getLong("empposrel.id"));
        // the licence grants none, so the person of the enabled file gets no certificate
        assertTrue(HRBaseServiceHelper.STORE.get("pmd_personcert").isEmpty());
    }
}
