/*
 * One test for each job: the host's runner starts the plug-in over rows given in JSON, and the
 * test reads the store or the errors it reports. Jobs behind the licence run with persons who
 * already hold a certificate, or with files that are not enabled.
 */
package kd.opmc.pmd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.OperationRunner;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HRBaseServiceHelper.STORE maps each entity name to its rows by id. The tests expect rows saved
 * without an id to get ids from 1.
 */
class PerffileJobsTest {

    /**
     * Plug-in names are relative to this package, so "orgperffile.OrgPerfFileSavaOp" names a class
     * in a subpackage.
     */
    static final String WEB = "kd.opmc.pmd.opplugin.web.";

    /** A holder of a certificate, person 41, and the pmd_personcert row that says so. */
    static final String HOLDER = "pmd_personcert: [{id: 1, person: {id: 41}, personindexid: 51}]";

    /**
     * The result's errors map row ids to their messages, and its variables are the values the
     * plug-ins set for the caller.
     */
    static OperationRunner.Result run(String plugIn, String operation, String entity, String input) throws Exception {
        return OperationRunner.run(WEB + plugIn, operation, entity, input);
    }

    /**
     * This gives null when the entity has rows but none with this id. It throws
     * NullPointerException when the entity has no rows at all, because the entity lookup then
     * gives null.
     */
    static DynamicObject stored(String entity, long id) {
        return HRBaseServiceHelper.STORE.get(entity).get(id);
    }

    /**
     * Dates are compared as yyyy-MM-dd text in the JVM's zone, so the time of day is ignored.
     */
    static String day(DynamicObject row, String field) {
        return new SimpleDateFormat("yyyy-MM-dd").format(row.getDate(field));
    }

    /**
     * The start, 2026-04-01, is after the employment's 2026-03-01, so the save passes. The test
     * expects that start as bsed, the default open end date 2999-12-31 as enddate, and job 61
     * kept.
     */
    @Test
    void saveSetsDatesAndWritesJobBack() throws Exception {
        OperationRunner.Result result = run("PerffileSaveOp", "save", "pmd_perffile", "{store: {hrpi_empposorgrel: "
                + "[{id: 11, depemp: {id: 21}, startdate: '2026-03-01', iscurrentversion: true}]},"
                + "data: [{depemp: {id: 21}, pmdorg: {id: 31}, startdate: '2026-04-01', iscurrentversion: true, job: {id: 61}}]}");
        assertTrue(result.errors.isEmpty());
        DynamicObject file = stored("pmd_perffile", 1);
        assertEquals("2026-04-01", day(file, "bsed"));
        assertEquals("2999-12-31", day(file, "enddate"));
        assertEquals(61, file.getLong("job.id"));
    }

    /**
     * Earlier import results are keyed by row, and key '9' matches no row here. Row 1, whose
     * person group has business field 105010, is therefore expected to pass unchanged.
     */
    @Test
    void importPassesAFileWithoutEarlierErrors() throws Exception {
        OperationRunner.Result result = run("PerffileImportValidateOp", "save", "pmd_perffile",
                "{option: {validateResult: {'9': 'depempEmpty'}}, data: [{id: 1, pmdperson: {bussinessfield: {id: 105010}}}]}");
        assertTrue(result.errors.isEmpty());
        assertEquals(105010, stored("pmd_perffile", 1).getLong("pmdperson.bussinessfield.id"));
    }

    /**
     * Person 41 already holds a certificate, so no free one is needed. Both rows share boid 1, and
     * the older version (iscurrentversion false) is expected to reach "C" along with the audited
     * row, while the certificate count stays at 1.
     */
    @Test
    void auditMovesTheFileAndItsOlderVersions() throws Exception {
        run("PerffileListAuditOp", "audit", "pmd_perffile", "{store: {" + HOLDER + ", pmd_perffile: ["
                + "{id: 1, boid: 1, person: {id: 41, personindexid: 51}, archivesstatus: '1', billstatus: 'B', iscurrentversion: true},"
                + "{id: 2, boid: 1, person: {id: 41, personindexid: 51}, archivesstatus: '1', billstatus: 'B', iscurrentversion: false}]},"
                + "data: [{id: 1}]}");
        assertEquals("C", stored("pmd_perffile", 1).getString("billstatus"));
        assertEquals("C", stored("pmd_perffile", 2).getString("billstatus"));
        assertEquals(1, HRBaseServiceHelper.STORE.get("pmd_personcert").size());
    }

    /**
     * The two rows share boid 1. Each row is expected to take its own bsed and bsled: row 1 starts
     * 2026-05-01 and row 2 ends 2026-04-30.
     */
    @Test
    void changeTakesDatesOnEveryRowOfTheFile() throws Exception {
        run("PerfFileChangeOp", "change", "pmd_perffile", "{store: {" + HOLDER + ", pmd_perffile: ["
                + "{id: 1, boid: 1, person: {id: 41, personindexid: 51}, archivesstatus: '1', bsed: '2026-05-01', bsled: '2999-12-31'},"
                + "{id: 2, boid: 1, person: {id: 41, personindexid: 51}, archivesstatus: '1', bsed: '2026-01-01', bsled: '2026-04-30'}]},"
                + "data: [{id: 1}]}");
        assertEquals("2026-05-01", day(stored("pmd_perffile", 1), "startdate"));
        assertEquals("2026-04-30", day(stored("pmd_perffile", 2), "enddate"));
    }

    /**
     * The new file is the store's first row, so it gets id 1 and boid 1. It takes employment 71
     * and org 31 from the a-side, and the bill is expected at processstatus "2".
     */
    @Test
    void changeBillOfModeZeroCreatesAFile() throws Exception {
        run("PerffileChangeSaveOp", "save", "pmd_perffilechange", "{store: {pmd_perffilechange: [{id: 1, chgmode: '0',"
                + " person: {id: 41}, perforga: {id: 31}, depempa: {id: 21}, empposrela: {id: 71}}]}, data: [{id: 1}]}");
        DynamicObject file = stored("pmd_perffile", 1);
        assertEquals(71, file.getLong("empposrel.id"));
        assertEquals(31, file.getLong("pmdorg.id"));
        assertEquals(1, file.getLong("boid"));
        assertEquals("2999-12-31", day(file, "enddate"));
        assertEquals("2", stored("pmd_perffilechange", 1).getString("processstatus"));
    }

    @Test
    void cancelMarksTheBillCancelled() throws Exception {
        run("PerffileChangeCancelOp", "cancel", "pmd_perffilechange",
                "{store: {pmd_perffilechange: [{id: 1, processstatus: '1'}]}, data: [{id: 1}]}");
        assertEquals("3", stored("pmd_perffilechange", 1).getString("processstatus"));
    }

    /**
     * An audited file ("C") is abandoned to "D" rather than deleted. Person 41 then has no
     * enabled, unabandoned file, so the one certificate row is removed.
     */
    @Test
    void invalidAbandonsAnAuditedFileAndGivesTheCertificateBack() throws Exception {
        run("PerffileInvalidOp", "invalid", "pmd_perffile", "{store: {" + HOLDER
                + ", pmd_perffile: [{id: 1, person: {id: 41}, archivesstatus: '1', billstatus: 'C'}]}, data: [{id: 1}]}");
        assertEquals("D", stored("pmd_perffile", 1).getString("billstatus"));
        assertTrue(HRBaseServiceHelper.STORE.get("pmd_personcert").isEmpty());
    }

    /**
     * Files 1 and 2 share boid 1. The first bill enables them, yet row 2, which ended 2020-12-31,
     * is expected to stay "0". The second bill disables file 3. Person 41 holds a certificate, so
     * enabling needs no free one, and the bill is expected stored as id 1 pointing at file 1.
     */
    @Test
    void modifyAppliesEveryBillToEveryLiveRowOfItsFile() throws Exception {
        run("PerffileModifySaveOp", "save", "pmd_perffilemodify", "{store: {" + HOLDER + ", pmd_perffile: ["
                + "{id: 1, boid: 1, person: {id: 41, personindexid: 51}, archivesstatus: '0', datastatus: '1', bsled: '2999-12-31'},"
                + "{id: 2, boid: 1, person: {id: 41, personindexid: 51}, archivesstatus: '0', datastatus: '1', bsled: '2020-12-31'},"
                + "{id: 3, boid: 3, person: {id: 41, personindexid: 51}, archivesstatus: '1', datastatus: '1', bsled: '2999-12-31'}]},"
                + "data: [{pmdfile: {id: 1, boid: 1}, newarchivesstatus: '1', person: {id: 41, personindexid: 51}},"
                + "{pmdfile: {id: 3, boid: 3}, newarchivesstatus: '0', person: {id: 41, personindexid: 51}}]}");
        assertEquals("1", stored("pmd_perffile", 1).getString("archivesstatus"));
        assertEquals("0", stored("pmd_perffile", 2).getString("archivesstatus"));
        assertEquals("0", stored("pmd_perffile", 3).getString("archivesstatus"));
        assertEquals(1, stored("pmd_perffilemodify", 1).getLong("pmdfile.id"));
    }

    /**
     * The admin org's type 1020 and company 100 are expected to be stored as plain ids in orgtype
     * and company.
     */
    @Test
    void orgFileTakesTypeAndCompanyFromItsAdminOrg() throws Exception {
        run("orgperffile.OrgPerfFileSavaOp", "save", "pmd_orgperffile",
                "{data: [{adminorg: {id: 5, orgtype: {id: 1020}, company: {id: 100}}}]}");
        assertEquals(1020, stored("pmd_orgperffile", 1).getLong("orgtype"));
        assertEquals(100, stored("pmd_orgperffile", 1).getLong("company"));
    }
}
